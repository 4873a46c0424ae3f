// Stand-in for the SolreVex Studio core: a growing row of input ports, each paired with one port in each of several output port lists.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

public class MultiOutputPortPairExtender extends PortExtender<InputPort> {

	/** One input port with its output in each output list. */
	public static class MultiPortPair {

		private final InputPort inputPort;
		private final List<OutputPort> outputPorts;

		MultiPortPair(InputPort inputPort, List<OutputPort> outputPorts) {
			this.inputPort = inputPort;
			this.outputPorts = outputPorts;
		}

		public InputPort getInputPort() {
			return inputPort;
		}

		public List<OutputPort> getOutputPorts() {
			return outputPorts;
		}
	}

	private final OutputPorts[] outPortsList;
	private final List<MultiPortPair> managedPairs = new ArrayList<>();

	public MultiOutputPortPairExtender(String name, InputPorts inPorts, OutputPorts[] outPortsList) {
		super(name, inPorts);
		this.outPortsList = outPortsList;
		for (OutputPorts outPorts : outPortsList) {
			outPorts.addConnectionObserver(this::updatePorts);
		}
	}

	@Override
	protected boolean isConnected(int index) {
		MultiPortPair pair = managedPairs.get(index);
		return pair.getInputPort().isConnected() || pair.getOutputPorts().stream().anyMatch(Port::isConnected);
	}

	@Override
	protected void portAdded(int index, InputPort port) {
		List<OutputPort> outputs = new ArrayList<>();
		for (OutputPorts outPorts : outPortsList) {
			outputs.add(outPorts.createPort(getName() + " " + (index + 1)));
		}
		managedPairs.add(new MultiPortPair(port, outputs));
	}

	@Override
	protected void portRemoved(int index, InputPort port) {
		MultiPortPair pair = managedPairs.remove(index);
		for (int i = 0; i < outPortsList.length; i++) {
			outPortsList[i].removePort(pair.getOutputPorts().get(i));
		}
	}

	public List<MultiPortPair> getManagedPairs() {
		return managedPairs;
	}

	/** Hands each input's data to all its outputs. */
	public void passDataThrough() {
		for (MultiPortPair pair : managedPairs) {
			IOObject data = pair.getInputPort().getAnyDataOrNull();
			for (OutputPort output : pair.getOutputPorts()) {
				output.deliver(data);
			}
		}
	}

	/** Hands each input's data to its output in the output list at the index. */
	public void passDataThrough(int outputListIndex) {
		for (MultiPortPair pair : managedPairs) {
			pair.getOutputPorts().get(outputListIndex).deliver(pair.getInputPort().getAnyDataOrNull());
		}
	}

	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (MultiPortPair pair : managedPairs) {
				MetaData md = pair.getInputPort().getMetaData();
				for (OutputPort output : pair.getOutputPorts()) {
					output.deliverMD(md == null ? null : md.clone());
				}
			}
		};
	}
}
