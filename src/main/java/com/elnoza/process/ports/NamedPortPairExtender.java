/*
 * Keeps a row of input ports, grown and shrunk by the inherited port extender, each paired with an
 * output port that has its own name. The portAdded and portRemoved hooks keep managedPairs in the
 * same index order as the inputs, creating or removing the matching output as they go. A pair
 * counts as connected when either side is, and connection changes on the outputs also call the
 * inherited updatePorts.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortExtender;

import java.util.ArrayList;
import java.util.List;

/**
 * A growing row of port pairs whose inputs and outputs have their own names: "in name 1" with "out name 1", ...
 */
public class NamedPortPairExtender extends PortExtender<InputPort> {

    /** One input port with its output port. */
    public static class NamedPortPair {

        private final InputPort inputPort;
        private final OutputPort outputPort;

        public NamedPortPair(InputPort inputPort, OutputPort outputPort) {
            this.inputPort = inputPort;
            this.outputPort = outputPort;
        }

        public InputPort getInputPort() {
            return inputPort;
        }

        public OutputPort getOutputPort() {
            return outputPort;
        }
    }

    private final String outputName;
    private final OutputPorts outputPorts;
    private final List<NamedPortPair> managedPairs = new ArrayList<>();

    /**
     * The observer calls updatePorts on connection changes of the output ports too, which matches
     * isConnected looking at both sides of a pair.
     */
    public NamedPortPairExtender(String inputName, String outputName, InputPorts inputPorts, OutputPorts outputPorts) {
        super(inputName, inputPorts);
        this.outputName = outputName;
        this.outputPorts = outputPorts;
        outputPorts.addConnectionObserver(this::updatePorts);
    }

    @Override
    protected boolean isConnected(int index) {
        // The index has to be valid in managedPairs.
        NamedPortPair pair = managedPairs.get(index);
        return pair.getInputPort().isConnected() || pair.getOutputPort().isConnected();
    }

    @Override
    protected void portAdded(int index, InputPort port) {
        // The output is named outputName, a space and the 1-based number: with "out" and index 0
        // it is "out 1". The pair is appended at the end of managedPairs, not inserted at index.
        managedPairs.add(new NamedPortPair(port, outputPorts.createPort(outputName + " " + (index + 1))));
    }

    @Override
    protected void portRemoved(int index, InputPort port) {
        // Removes the pair at the input's index and drops its output from outputPorts, so the two
        // stay aligned.
        outputPorts.removePort(managedPairs.remove(index).getOutputPort());
    }

    /**
     * This is the live list, so later additions and removals show in it.
     */
    public List<NamedPortPair> getManagedPairs() {
        return managedPairs;
    }
}
