/*
 * Solves a transportation problem from three example sets: stock per source, requirement per
 * destination, and a cost grid with one row per source and one column per destination. solve
 * copies each value into a TransportationProblem, runs its leastCostRule, and delivers the
 * allocations as a one-column nominal example set. doWork lets solve run only when the
 * LicenseManager check passes. The sourceCount and destinationCount parameters size every array,
 * so no input may have more rows than its count, and the cost set may not have more columns than
 * destinations.
 */
package com.solrevex.extension.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleSparseArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class TransportationProblemMain extends Operator 
{
    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");  
	/**
	 * The three inputs are read in this order: the first is supply stock, the second is demand
	 * requirement and the third is the cost grid.
	 */
	private InputPort supply = getInputPorts().createPort("example set1");
	private InputPort demand = getInputPorts().createPort("example set2");
	private InputPort cost = getInputPorts().createPort("example set3");

	public static final String PARAMETER_TOTAL_SOURCES = "Total Sources ";
	public static final String PARAMETER_TOTAL_DESTINATIONS = "Total Destinations";

	/**
	 * Both are set from the parameters at the start of each solve call and bound the source and
	 * destination indices used below.
	 */
	int sourceCount;
	int destinationCount;

	public TransportationProblemMain(OperatorDescription description) {
		super(description);
	}

    @Override
    public void doWork() throws OperatorException, UndefinedParameterError {
        // A new license check runs on every execution, and solve runs only when it returns true.
        LicenseManager home=new LicenseManager();
        boolean result=home.Licensefetch();
        if(result){
            solve();
        }else{
            LogService.getRoot().log(Level.INFO,"Your trial period has expired");
            // The error carries code 150 with the supply port as its context, and nothing is
            // delivered.
            throw new PortUserError(supply, 150, new Object[]{"License Check Required"});
        }
    }

    /** The licensed work: reads stock, requirements and costs and delivers the least cost rule's allocations. */
    void solve() throws OperatorException {
            sourceCount = getParameterAsInt(PARAMETER_TOTAL_SOURCES);
            destinationCount = getParameterAsInt(PARAMETER_TOTAL_DESTINATIONS);

            // With a count of 0 these arrays are empty, and the first input row then indexes past
            // them.
            int[][] transCost = new int[sourceCount][destinationCount];
            int[] sourceStock = new int[sourceCount];
            int[] destinationRequired = new int[destinationCount];
            TransportationProblem transportationProblem = new TransportationProblem(sourceCount, destinationCount);
            ExampleSet supplyExampleSet = supply.getData(ExampleSet.class);
            ExampleSet demandExampleSet = demand.getData(ExampleSet.class);
            ExampleSet costExampleSet = cost.getData(ExampleSet.class);
            //reading stock for each source
            Attributes attributes = supplyExampleSet.getAttributes();
            Iterator<Example> iterator = supplyExampleSet.iterator();
            int sourceIndex = 0;
            while(iterator.hasNext()) {
                Example example = iterator.next();
                Iterator<Attribute> attributeIterator = attributes.iterator();
                // Only the first attribute of each supply row is read, and the int cast truncates
                // its double value toward zero, so 12.9 becomes 12. Row order gives the source
                // index.
                sourceStock[sourceIndex] = (int) example.getValue(attributeIterator.next());
                transportationProblem.setStock(sourceStock[sourceIndex], sourceIndex);
                sourceIndex++;
            }

            //reading required at each destination
            attributes = demandExampleSet.getAttributes();
            iterator = demandExampleSet.iterator();
            int destinationIndex = 0;
            while(iterator.hasNext()) {
                Example example = iterator.next();
                Iterator<Attribute> attributeIterator = attributes.iterator();
                // As with supply, only the first attribute is used, truncated to int, and row
                // position gives the destination index.
                destinationRequired[destinationIndex] = (int) example.getValue(attributeIterator.next());
                transportationProblem.setRequired(destinationRequired[destinationIndex], destinationIndex);
                destinationIndex++;
            }

            //reading cost of transportation
            attributes = costExampleSet.getAttributes();
            iterator = costExampleSet.iterator();
            int costRow = 0,costColumn = 0;
            while(iterator.hasNext()) {
                Example example = iterator.next();
                Iterator<Attribute>attributeIterator = attributes.iterator();
                while(attributeIterator.hasNext()) {
                    // Each cost row is one source and each attribute, in attribute order, is one
                    // destination, so a 3-by-4 grid fills transCost[0..2][0..3].
                    transCost[costRow][costColumn] = (int) example.getValue(attributeIterator.next());
                    transportationProblem.setCost(transCost[costRow][costColumn], costRow, costColumn);
                    costColumn++;
                }
                System.out.println();
                costRow++;
                // Resetting the column makes each new row start again at destination 0.
                costColumn = 0;
            }
            // This runs only after all stock, requirement and cost values are set; its output is
            // then read from feasible and getSolution.
            transportationProblem.leastCostRule();
        
            Attribute[] resultAttributes = new Attribute[2];

            for (int i = 0; i < 2; i++)
                resultAttributes[0] = AttributeFactory.createAttribute("Least Cost Rule", Ontology.STRING);

            MemoryExampleTable memoryExampleTable = new MemoryExampleTable(new Attribute[]{});

            // The loop runs only for i = 0, so the table gets the single "Least Cost Rule" column.
            for(int i=0;i<1;i++)
                memoryExampleTable.addAttribute(resultAttributes[i]);
        
            for(Variable iVar: transportationProblem.feasible){
                DataRow dataRow = new DoubleSparseArrayDataRow();
                // Each feasible Variable becomes one row: its toString text is mapped to a nominal
                // index, which the sparse row stores as a double.
                dataRow.set(resultAttributes[0],resultAttributes[0].getMapping().mapString(iVar.toString()));
                memoryExampleTable.addDataRow(dataRow);
            }
            DataRow dataRow = new DoubleSparseArrayDataRow();
            // The last row holds the getSolution text plus a trailing space, after all allocation
            // rows.
            dataRow.set(resultAttributes[0],resultAttributes[0].getMapping().mapString(transportationProblem.getSolution() + " "));
            memoryExampleTable.addDataRow(dataRow);
    
            ExampleSet exampleSet = memoryExampleTable.createExampleSet();
            exampleSetOutput.deliver(exampleSet);    
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Both counts take values from 0 to 100 and have no description text.
		types.add(new ParameterTypeInt(PARAMETER_TOTAL_SOURCES, null, 0, 100, false));
		types.add(new ParameterTypeInt(PARAMETER_TOTAL_DESTINATIONS, null, 0, 100, false));
		return types;
	}
}
