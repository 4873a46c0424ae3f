// Stand-in for the SolreVex Studio core: the input ports of a port owner.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

public class InputPorts extends Ports<InputPort> {

	public InputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected InputPort newPort(String name) {
		return new InputPort(this, name);
	}

	/** Creates a port that requires an object of the given class. */
	public InputPort createPort(String name, Class<? extends IOObject> clazz) {
		return createPort(name, new MetaData(clazz));
	}

	public InputPort createPort(String name, MetaData metaData) {
		InputPort port = createPort(name);
		port.addPrecondition(new SimplePrecondition(port, metaData));
		return port;
	}

	public void checkPreconditions() {
		for (InputPort port : getAllPorts()) {
			port.checkPreconditions();
		}
	}

	public void disconnectAll() {
		for (InputPort port : getAllPorts()) {
			if (port.isConnected()) {
				port.getSource().disconnect();
			}
		}
	}

	public InputPort createPassThroughPort(String name) {
		return createPort(name);
	}
}
