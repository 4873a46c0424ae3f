// Stand-in for the SolreVex Studio core: the output ports of a port owner.
package com.solrevex.operator.ports;

public class OutputPorts extends Ports<OutputPort> {

	public OutputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected OutputPort newPort(String name) {
		return new OutputPort(this, name);
	}

	public OutputPort createPassThroughPort(String name) {
		return createPort(name);
	}

	public void disconnectAll() {
		for (OutputPort port : getAllPorts()) {
			port.disconnect();
		}
	}
}
