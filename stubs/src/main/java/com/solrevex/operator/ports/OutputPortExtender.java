// Stand-in for the SolreVex Studio core: a growing row of output ports "name 1", "name 2", ...; a port is made when asked for by name.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

public class OutputPortExtender {

	private final String name;
	private final OutputPorts ports;
	private final List<OutputPort> managed = new ArrayList<>();
	private boolean making;

	public OutputPortExtender(String name, OutputPorts ports) {
		this.name = name;
		this.ports = ports;
	}

	/** Makes the first port and lets further ones be made on demand. */
	public void start() {
		ports.registerPortMaker(this::make);
		make(name + " 1");
	}

	private OutputPort make(String portName) {
		if (making || !portName.startsWith(name + " ")) {
			return null;
		}
		int number;
		try {
			number = Integer.parseInt(portName.substring(name.length() + 1));
		} catch (NumberFormatException e) {
			return null;
		}
		if (number <= managed.size()) {
			return managed.get(number - 1);
		}
		OutputPort port = null;
		making = true;
		try {
			while (managed.size() < number) {
				port = ports.createPort(name + " " + (managed.size() + 1));
				managed.add(port);
			}
		} finally {
			making = false;
		}
		return port;
	}

	public List<OutputPort> getManagedPorts() {
		return new ArrayList<>(managed);
	}
}
