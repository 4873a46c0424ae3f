package com.solrevex.extension.datastructure.dataquality.backend.processcreation;

import com.solrevex.extension.datastructure.dataquality.backend.dataprovider.DataSetInfoProvider;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.List;

public class ProcessCreator {


    /**
     * Creates a {@link com.solrevex.Process} with {@link FixCreator} selected by the user. Takes in an location of the original data,
     * the quality fixes and connects the result to the result port "result 1" of the process.
     * @param dataSetLocation location of the original data of the data set (within Repository)
     * @param selectedFixes selected FixCreators where {@link FixCreator#updateProcess} methods are called
     * @return a new Process with the selected FixCreators
     * @throws OperatorCreationException thrown in the FixCreator if Operator creation fails it will throw OperatorCreationException
     */
    public com.solrevex.Process createProcess(String dataSetLocation, List<FixCreator> selectedFixes) throws OperatorCreationException{
        com.solrevex.Process process = new com.solrevex.Process();

        // The root operator's first subprocess is the top-level canvas; every operator of the fix
        // chain goes there.
        ExecutionUnit mainExecutionUnit = process.getRootOperator().getSubprocess(0);
        // "result 1" has to be the name of an existing inner sink of the root, because the last
        // port of the chain is connected to it by name.
        updateExecutionUnit(mainExecutionUnit,dataSetLocation,"result 1",selectedFixes);

        return process;
    }

    /**
     * Updates the given {@link com.solrevex.operator.ExecutionUnit} with the given {@link FixCreator}, needs a target, from where the data is retrieved and a result port name.
     * The ExecutionUnit will be cleared and then a {@link DataSetInfoProvider#createRetrieve(String) retrieve operator} will be added. Then all {@link FixCreator#updateProcess} methods
     * from the selected fixes are called. The output of those FixCreators will finally be connected to the result port. At the end the updated {@link ExecutionUnit} is returned.
     * @param process the ExecutionUnit to be updated
     * @param dataSetLocation the data which is retrieved
     * @param resultPortName the result port of the ExecutionUnit as a String (normally result 1)
     * @param selectedFixes selected FixCreators
     * @return updated ExecutionUnit, can also be the process passed to the method
     * @throws OperatorCreationException gets thrown from FixCreator if they can't be updated
     */
    public ExecutionUnit updateExecutionUnit(ExecutionUnit process, String dataSetLocation, String resultPortName, List<FixCreator> selectedFixes) throws OperatorCreationException {
        //Reset Process
        for(Operator operator : process.getAllInnerOperators()){
            // Clearing the unit first means a repeated call rebuilds the whole chain instead of
            // appending a second chain beside the old operators.
            operator.remove();
        }

        Operator retrieve = DataSetInfoProvider.createRetrieve(dataSetLocation);
        process.addOperator(retrieve);

        // The chain starts at the retrieve operator's "output" port.
        OutputPort previousOutputPort = retrieve.getOutputPorts().getPortByName("output");

        // Fixes are chained in list order. Each one receives the port left by the one before it
        // and returns its own output. With an empty list the retrieved data goes straight to the
        // result port.
        for (FixCreator selectedFix : selectedFixes) {
            previousOutputPort = selectedFix.updateProcess(process,previousOutputPort);
        }

        // Only the last port of the chain reaches the result sink.
        previousOutputPort.connectTo(process.getInnerSinks().getPortByName(resultPortName));
        return process;
    }


}
