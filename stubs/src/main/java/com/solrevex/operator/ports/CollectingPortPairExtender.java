// Stand-in for the SolreVex Studio core: port pairs from a subprocess's inner sinks to outer outputs that collect what the subprocess delivered.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;

public class CollectingPortPairExtender extends PortPairExtender {

	private final List<IOObject> collected = new ArrayList<>();

	public CollectingPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}

	/** Forgets what earlier runs collected. */
	public void reset() {
		collected.clear();
	}

	/** Keeps what each inner sink holds now and hands it to its outer output. */
	public void collect() {
		for (PortPair pair : getManagedPairs()) {
			IOObject data = pair.getInputPort().getAnyDataOrNull();
			if (data != null) {
				collected.add(data);
			}
			pair.getOutputPort().deliver(data);
		}
	}

	/** The collected objects of the class, in order. */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) {
		List<T> data = new ArrayList<>();
		for (IOObject object : collected) {
			if (desiredClass.isInstance(object)) {
				data.add(desiredClass.cast(object));
			}
		}
		return data;
	}
}
