// Stand-in for the SolreVex Studio core: a port that hands an object on to its connected input port.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class OutputPort extends Port<OutputPort, InputPort> {

	private InputPort destination;

	public OutputPort(Ports<? extends Port> ports, String name) {
		super(ports, name);
	}

	public InputPort getDestination() {
		return destination;
	}

	public InputPort getOpposite() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	public void connectTo(InputPort inputPort) {
		if (destination == inputPort) {
			return;
		}
		if (destination != null) {
			throw new PortException(getSpec() + " is already connected");
		}
		if (inputPort.getSource() != null) {
			throw new PortException(inputPort.getSpec() + " is already connected");
		}
		destination = inputPort;
		inputPort.setSource(this);
		getPorts().fireConnectionChanged();
		inputPort.getPorts().fireConnectionChanged();
	}

	public void disconnect() {
		if (destination != null) {
			InputPort old = destination;
			destination.setSource(null);
			destination = null;
			getPorts().fireConnectionChanged();
			old.getPorts().fireConnectionChanged();
		}
	}

	/** Disconnects the port and gives the input port it was connected to (null for none); listeners are told either way. */
	public InputPort disconnectAndGet(boolean fireEvents) {
		InputPort old = destination;
		disconnect();
		return old;
	}

	/** Keeps the object and hands it to the connected input port. */
	public void deliver(IOObject object) {
		setData(object);
		if (destination != null) {
			destination.receive(object);
		}
	}

	public void deliverMD(MetaData metaData) {
		if (metaData != null) {
			metaData.addToHistory(this);
		}
		setMetaData(metaData);
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}
}
