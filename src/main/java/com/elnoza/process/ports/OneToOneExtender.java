package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

/**
 * A growing row of port pairs "name 1", "name 2", ...: each input with the output of the same number. Data and meta
 * data are passed from each input to its output, or transformed on the way.
 */
public class OneToOneExtender extends PortPairExtender {

    private final MetaData preconditionMetaData;
    private final int requiredNumberOfConnectedPorts;

    public OneToOneExtender(String name, InputPorts inputPorts, OutputPorts outputPorts) {
        this(name, inputPorts, outputPorts, null, 0);
    }

    /**
     * @param preconditionMetaData           the meta data the inputs expect, or null
     * @param requiredNumberOfConnectedPorts the number of leading inputs whose precondition is mandatory
     */
    public OneToOneExtender(String name, InputPorts inputPorts, OutputPorts outputPorts, MetaData preconditionMetaData,
            int requiredNumberOfConnectedPorts) {
        super(name, inputPorts, outputPorts);
        this.preconditionMetaData = preconditionMetaData;
        this.requiredNumberOfConnectedPorts = requiredNumberOfConnectedPorts;
    }

    @Override
    protected void portAdded(int index, InputPort port) {
        super.portAdded(index, port);
        if (preconditionMetaData != null) {
            port.addPrecondition(new SimplePrecondition(port, preconditionMetaData, index < requiredNumberOfConnectedPorts));
        }
    }

    /** Same as {@link #start()}, returning this extender. */
    public OneToOneExtender startAndReturn() {
        start();
        return this;
    }

    /** The data of the inputs that hold some, in order. */
    public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
        List<T> results = new LinkedList<>();
        for (PortPair pair : getManagedPairs()) {
            T data = pair.getInputPort().getDataOrNull(desiredClass);
            if (data != null) {
                results.add(data);
            }
        }
        return results;
    }

    /** The data of every input, null where an input holds none, so that positions match the pairs. */
    public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
        List<T> results = new LinkedList<>();
        for (PortPair pair : getManagedPairs()) {
            results.add(pair.getInputPort().getDataOrNull(desiredClass));
        }
        return results;
    }

    /** Delivers the i-th object to the i-th output; null clears that output. */
    public void deliver(List<? extends IOObject> objects) {
        List<PortPair> pairs = getManagedPairs();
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

    /** A rule delivering, for each input's meta data, what the function makes of it to the paired output. */
    public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
        return () -> {
            for (PortPair pair : getManagedPairs()) {
                MetaData metaData = pair.getInputPort().getMetaData();
                pair.getOutputPort().deliverMD(metaData == null ? null : transformFunction.apply(metaData));
            }
        };
    }
}
