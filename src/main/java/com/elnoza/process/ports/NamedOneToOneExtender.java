package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;

import java.util.LinkedList;
import java.util.List;

/**
 * Named port pairs whose inputs are read together and whose outputs receive one result each, in order.
 */
public class NamedOneToOneExtender extends NamedPortPairExtender {

    public NamedOneToOneExtender(String inputName, String outputName, InputPorts inputPorts, OutputPorts outputPorts) {
        super(inputName, outputName, inputPorts, outputPorts);
    }

    /** The data of the inputs that hold some, in order. */
    public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
        List<T> results = new LinkedList<>();
        for (NamedPortPair pair : getManagedPairs()) {
            T data = pair.getInputPort().getDataOrNull(desiredClass);
            if (data != null) {
                results.add(data);
            }
        }
        return results;
    }

    /** Delivers the i-th object to the i-th output; null clears that output. */
    public void deliver(List<? extends IOObject> objects) {
        List<NamedPortPair> pairs = getManagedPairs();
        int i = 0;
        for (IOObject object : objects) {
            if (i < pairs.size()) {
                OutputPort port = pairs.get(i).getOutputPort();
                if (object != null) {
                    port.deliver(object);
                } else {
                    port.clear(Port.CLEAR_DATA);
                }
            }
            i++;
        }
    }
}
