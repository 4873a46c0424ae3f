/*
 * Takes one table and passes its regular columns, their type ids and names, a random generator and
 * three sampling parameters to LIMENeighborhoodGenerator. The returned list of tables is delivered
 * as one collection, and the input table goes out unchanged on a second port. Before generating, a
 * capability check rejects tables this operator does not support, including any with missing
 * values. At design time the collection's meta data is the input's meta data plus a real weight
 * attribute.
 */
package com.solrevex.extension.interpretation.operator;

import com.solrevex.adaption.belt.ContextAdapter;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.ColumnSelector;
import com.solrevex.belt.table.Table;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.extension.interpretation.algorithm.LIME;
import com.solrevex.extension.interpretation.algorithm.LIMENeighborhoodGenerator;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.TableCapability;
import com.solrevex.operator.TableCapabilityCheck;
import com.solrevex.operator.TableCapabilityProvider;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.studio.internal.Resources;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This is helper operator
 * it takes one table and generates for each row the surrogate neighborhood
 *
 */
public class GenerateNeighborhood extends Operator implements TableCapabilityProvider {

	/**
	 * Keys read in doWork and handed straight to the neighborhood generator.
	 */
	public static final String PARAMETER_SAMPLE_SIZE = "sample_size";
	public static final String PARAMETER_REDRRAW = "redraw_local_samples";
	public static final  String PARAMETER_LOCALITY = "locality";


	public InputPort exampleSetInput = getInputPorts().createPort("example set",IOTable.class);
	public OutputPort exaOutput = getOutputPorts().createPort("collection of example sets");
	public OutputPort oriOutput = getOutputPorts().createPort("original");

	public GenerateNeighborhood(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput,oriOutput);
		// The collection meta data is built from the input meta data with LIME.WEIGHT_NAME added
		// as a real attribute with role "weight".
		getTransformer().addRule(() -> {
			ExampleSetMetaData md = null;
			try {
				md = exampleSetInput.getMetaData(ExampleSetMetaData.class);
			} catch (IncompatibleMDClassException e) {
				// On incompatible meta data the stack trace is printed and md stays null, so the
				// empty fallback below is used.
				e.printStackTrace();
			}
			// meta data is not given
			if (md == null) {
				md = new ExampleSetMetaData();
			}

			md.addAttribute(new AttributeMetaData(LIME.WEIGHT_NAME, Ontology.REAL, "weight"));
			exaOutput.deliverMD(new CollectionMetaData(md));
		});
	}

	@Override
	public void doWork() throws OperatorException {

		// accuire input and run checks
		Table inputTable = ((IOTable)exampleSetInput.getData(IOTable.class)).getTable();
		TableCapabilityCheck tableCapabilityCheck = new TableCapabilityCheck(this);
		// This operator is passed as the capability provider, so supported() and unsupported()
		// decide here whether the table is accepted.
		tableCapabilityCheck.checkCapabilities(inputTable,this);

		// extract columns we want to build a surrogate model on
		ColumnSelector regularTrainingColumns = BeltTools.selectRegularColumns(inputTable);
		List<Column> trainingColums =  regularTrainingColumns.columns();

		// The types list and the names list follow the same column order, so index i in each
		// refers to the same column.
		List<Column.TypeId> types = trainingColums.stream().map( col -> col.type().id()).collect(Collectors.toList());
		List<String> names = regularTrainingColumns.labels();

		// create a concurrency context either using the given random seed or not
		ConcurrencyContext concurrencyContext;
		// The use_local_random_seed parameter comes from the random generator parameters added in
		// getParameterTypes. When set, a sequential context is used.
		if (getParameterAsBoolean("use_local_random_seed")) {
			concurrencyContext = new SequentialConcurrencyContext();
		} else {
			concurrencyContext = Resources.getConcurrencyContext(this);
		}

		// adapt the concurrency context to a belt context
		Context beltContext  = ContextAdapter.adapt(concurrencyContext);

		// generate neighborhood tables
		List<IOTable> tables = LIMENeighborhoodGenerator.generateNeighborhoodTables(types,names,inputTable,inputTable,beltContext,RandomGenerator.getRandomGenerator(this)
				,getParameterAsBoolean(PARAMETER_REDRRAW),getParameterAsInt(PARAMETER_SAMPLE_SIZE),getParameterAsDouble(PARAMETER_LOCALITY));

		// Wraps every generated table into a single collection for the collection output port.
		IOObjectCollection collection = new IOObjectCollection(tables);

		//deliver output
		exaOutput.deliver(collection);
		// Wraps the same table object that was read from the input.
		oriOutput.deliver(new IOTable(inputTable));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// The sample size must be at least 1 and defaults to 100. Locality ranges from 0 upward,
		// defaults to 0.2, and lower values make the surrogate more local.
		types.add(new ParameterTypeInt(PARAMETER_SAMPLE_SIZE, "number of rows drawn for each interpretation.", 1, Integer.MAX_VALUE,100));
		types.add(new ParameterTypeBoolean(PARAMETER_REDRRAW,"if set to false we use one big set of artifical data points", true, true));
		types.add(new ParameterTypeDouble(PARAMETER_LOCALITY,"defines how local the surrogate model will be. The lower the more local", 0.0, Double.MAX_VALUE, 0.2));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}

	@Override
	public Set<TableCapability> supported() {
		// Nominal, two-class, numeric and date-time columns are accepted.
		return EnumSet.of(TableCapability.NOMINAL_COLUMNS,
				TableCapability.TWO_CLASS_COLUMNS,
				TableCapability.NUMERIC_COLUMNS,
				TableCapability.DATE_TIME_COLUMNS);
	}

	@Override
	public Set<TableCapability> unsupported() {
		// Tables with missing values fail the check in doWork before any neighborhood is
		// generated.
		return EnumSet.of(TableCapability.MISSING_VALUES);
	}

	@Override
	public boolean isLearner(){
		return false;
	}
}
