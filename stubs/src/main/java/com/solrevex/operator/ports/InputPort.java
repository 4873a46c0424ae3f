// Stand-in for the SolreVex Studio core: a port that receives an object from a connected output port.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.Precondition;

public class InputPort extends Port<InputPort, OutputPort> {

	private OutputPort source;
	private final List<Precondition> preconditions = new ArrayList<>();
	private final List<MetaDataChangeListener> metaDataChangeListeners = new ArrayList<>();

	public InputPort(Ports<? extends Port> ports, String name) {
		super(ports, name);
	}

	public OutputPort getSource() {
		return source;
	}

	void setSource(OutputPort source) {
		this.source = source;
	}

	public OutputPort getOpposite() {
		return source;
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	public void receive(IOObject object) {
		setData(object);
	}

	public void receiveMD(MetaData metaData) {
		setMetaData(metaData);
		for (MetaDataChangeListener listener : metaDataChangeListeners) {
			listener.informMetaDataChanged(metaData);
		}
	}

	/** A listener told of each meta data this port receives. */
	public void registerMetaDataChangeListener(MetaDataChangeListener listener) {
		metaDataChangeListeners.add(listener);
	}

	public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
		metaDataChangeListeners.remove(listener);
	}

	/** Connects the output port to this one. */
	public void connectTo(OutputPort outputPort) {
		outputPort.connectTo(this);
	}

	/** Takes away the connection to this port, if any. */
	public void disconnect() {
		if (source != null) {
			source.disconnect();
		}
	}

	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	public Collection<Precondition> getAllPreconditions() {
		return preconditions;
	}

	/** Checks the received meta data against every precondition. */
	public void checkPreconditions() {
		for (Precondition precondition : preconditions) {
			precondition.check(getMetaData());
		}
	}
}
