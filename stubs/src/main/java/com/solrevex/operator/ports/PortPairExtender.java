// Stand-in for the SolreVex Studio core: a growing row of input/output port pairs "<name> 1", ...; data and meta data pass from each input to its output.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

public class PortPairExtender extends PortExtender<InputPort> {

	/** One input port with its output port. */
	public static class PortPair {

		private final InputPort inputPort;
		private final OutputPort outputPort;

		public PortPair(InputPort inputPort, OutputPort outputPort) {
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

	private final OutputPorts outPorts;
	private final MetaData preconditionMetaData;
	private final List<PortPair> managedPairs = new ArrayList<>();

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this(name, inPorts, outPorts, null);
	}

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, MetaData preconditionMetaData) {
		super(name, inPorts);
		this.outPorts = outPorts;
		this.preconditionMetaData = preconditionMetaData;
		outPorts.addConnectionObserver(this::updatePorts);
	}

	@Override
	protected boolean isConnected(int index) {
		PortPair pair = managedPairs.get(index);
		return pair.getInputPort().isConnected() || pair.getOutputPort().isConnected();
	}

	@Override
	protected void portAdded(int index, InputPort port) {
		if (preconditionMetaData != null) {
			port.addPrecondition(new com.solrevex.operator.ports.metadata.SimplePrecondition(port, preconditionMetaData, false));
		}
		managedPairs.add(new PortPair(port, outPorts.createPort(getName() + " " + (index + 1))));
	}

	@Override
	protected void portRemoved(int index, InputPort port) {
		outPorts.removePort(managedPairs.remove(index).getOutputPort());
	}

	public List<PortPair> getManagedPairs() {
		return managedPairs;
	}

	/** The data of the pairs' connected inputs, in port order. */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> result = new ArrayList<>();
		for (PortPair pair : managedPairs) {
			if (pair.getInputPort().getAnyDataOrNull() != null) {
				result.add(pair.getInputPort().getData(desiredClass));
			}
		}
		return result;
	}

	/** Hands each input's data to its output. */
	public void passDataThrough() {
		for (PortPair pair : managedPairs) {
			IOObject data = pair.getInputPort().getAnyDataOrNull();
			pair.getOutputPort().deliver(data);
		}
	}

	/** Hands each input's meta data (a copy) to its output. */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (PortPair pair : managedPairs) {
				MetaData md = pair.getInputPort().getMetaData();
				pair.getOutputPort().deliverMD(md == null ? null : transformMetaData(md.clone()));
			}
		};
	}

	/** Changes passed-through meta data, for subclasses. */
	protected MetaData transformMetaData(MetaData md) {
		return md;
	}
}
