/*
 * Finds a travelling-salesman tour from a square cost matrix read from one example set. solve
 * passes the matrix to TS.tsp, sums the edge costs along the returned tour and delivers a NewModel
 * with a text report of the path and its cost. doWork applies the same LicenseManager check as the
 * transportation operator and raises a PortUserError on the input port when that check fails. The
 * node-count parameter fixes the matrix size: rows and attributes beyond it are ignored, and
 * missing ones leave cells at 0.0.
 */
package com.solrevex.extension.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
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

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class Travelling_Salesman extends Operator {

    public static final String PARAMETER_NUMBER_OF_NODES = "No. of Nodes";

    public Travelling_Salesman(OperatorDescription description) {
        super(description);
    }

    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
    private InputPort exampleSetInput = getInputPorts().createPort("example set");

    @Override
    public void doWork() throws OperatorException, UndefinedParameterError {
        LicenseManager home=new LicenseManager();
        boolean result=home.Licensefetch();
        if(result){
            solve();
        }else{
            LogService.getRoot().log(Level.INFO,"Your trial period has expired");
            throw new PortUserError(exampleSetInput, 150, new Object[]{"License Check Required"});
        }
    }

    /** The licensed work: reads the cost matrix, builds the tour and delivers the path and its cost. */
    void solve() throws OperatorException {
        // Starts empty; any failure below is raised as an OperatorException.
        List<Integer>tour=new ArrayList<Integer>();
            ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
            // This stays 0.0 when the tour has fewer than two entries, because the summing loop
            // then does not run.
            double cost = 0.0;
            try {
                int number_of_nodes = getParameterAsInt(PARAMETER_NUMBER_OF_NODES);
                //-------------------------------- input block
                double [][] cost_matrix=new double[number_of_nodes][number_of_nodes];

                int row = 0,col=0;
                Attributes attributes = exampleSet.getAttributes();
                Iterator<Example> it = exampleSet.iterator();

                while (it.hasNext()) {
                    // Rows past number_of_nodes are skipped. If there are fewer rows, the
                    // remaining matrix rows stay 0.0.
                    if(row>=number_of_nodes)
                        break;
                    Example example = it.next();
                    Iterator<Attribute> attributeIterator = attributes.iterator();
                    while (attributeIterator.hasNext()) {
                        // Attributes past number_of_nodes are skipped, and missing attributes
                        // leave their cells at 0.0.
                        if(col>=number_of_nodes)
                            break;
                        cost_matrix[row][col] = example.getValue(attributeIterator.next());
                        col++;
                    }
                    row++;
                    col=0;
                }

                TS tspNearestNeighbour = new TS();
                // The returned list holds node indices, which are used directly as matrix row and
                // column indices.
                tour = tspNearestNeighbour.tsp(cost_matrix);

                for (int i = 0;i < tour.size() - 1; i++) {

                    // Only consecutive pairs are summed, so a tour [0,2,1,0] gives
                    // c[0][2]+c[2][1]+c[1][0]. Whether the tour returns to its start depends on
                    // what TS.tsp returns.
                    cost = cost + cost_matrix[tour.get(i)][tour.get(i + 1)];
                }
            }
            catch(InputMismatchException e){
                System.out.println("Wrong Input format");
                throw new OperatorException("Wrong Input format", e);
            }
            catch(Exception e){
                // An OperatorException, for example from getParameterAsInt, is rethrown unchanged;
                // any other exception is wrapped with its message.
                if (e instanceof OperatorException)
                    throw (OperatorException) e;
                throw new OperatorException("Travelling Salesman computation failed: " + e.getMessage(), e);
            }
            String heading="The optimized path of given Travelling Salesman problem could be given as:\n\n",resultText="";

            if(tour.size()>1){
                for(int i=0;i<tour.size();i++){
                    if(i%20==0)
                        resultText+="\n";
                    resultText+=tour.get(i)+"->";

                }
                // This removes the final "->" left after the last node.
                resultText=resultText.substring(0,resultText.length()-2);
            } else {
                // A tour of zero or one node is reported as a wrong node count, and the cost shown
                // is then 0.0.
                resultText+="Enter the correct number of nodes";
            }

            resultText+="\n\nThe optimized cost:\t"+cost+"\n";

            NewModel model = new NewModel();
            model.setmodel(resultText+"\n");
            exampleSetOutput.deliver(model);
    }
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The node count takes values from 0 to 10000. A value of 0 gives an empty matrix, and
        // every input row is then skipped.
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_NODES, "This input the total number of nodes on the graph", 0, 10000, false));
        return types;
    }

}
