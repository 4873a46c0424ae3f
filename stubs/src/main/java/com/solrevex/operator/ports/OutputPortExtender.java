// Stand-in for the SolreVex Studio core: a growing row of output ports that receive data together.
package com.solrevex.operator.ports;

import java.util.List;

import com.solrevex.operator.IOObject;

public class OutputPortExtender extends PortExtender<OutputPort> {

	public OutputPortExtender(String name, Ports<OutputPort> ports) {
		super(name, ports);
	}

	/** Delivers the object to every connected port, a copy each where asked for. */
	public void deliverToAll(IOObject data, boolean copy) {
		for (OutputPort port : getManagedPorts()) {
			if (port.isConnected()) {
				port.deliver(copy && data != null ? data.copy() : data);
			}
		}
	}

	/** Delivers the objects in order to the ports, as far as there are ports. */
	public void deliver(List<? extends IOObject> data) {
		List<OutputPort> ports = getManagedPorts();
		for (int i = 0; i < data.size() && i < ports.size(); i++) {
			ports.get(i).deliver(data.get(i));
		}
	}
}
