// Stand-in for the SolreVex Studio core: keeps a growing row of ports "<name> 1", "<name> 2", ... with one free port at the end.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

public abstract class PortExtender<T extends Port> {

	private final String name;
	private final Ports<T> ports;
	protected final List<T> managedPorts = new ArrayList<>();
	/** The least number of ports kept. */
	protected int minNumber;
	private boolean started;

	public PortExtender(String name, Ports<T> ports) {
		this.name = name;
		this.ports = ports;
		ports.addConnectionObserver(this::updatePorts);
	}

	public String getName() {
		return name;
	}

	/** Creates the first port(s); ports are kept up to date from then on. */
	public void start() {
		started = true;
		updatePorts();
	}

	public void ensureMinimumNumberOfPorts(int minimumNumberOfPorts) {
		this.minNumber = minimumNumberOfPorts;
		updatePorts();
	}

	public List<T> getManagedPorts() {
		return managedPorts;
	}

	protected Ports<T> getPorts() {
		return ports;
	}

	/** Keeps exactly one free port after the last connected one (and at least the minimum). */
	protected void updatePorts() {
		if (!started) {
			return;
		}
		int lastConnected = -1;
		for (int i = 0; i < managedPorts.size(); i++) {
			if (isConnected(i)) {
				lastConnected = i;
			}
		}
		int wanted = Math.max(lastConnected + 2, Math.max(minNumber, 1));
		while (managedPorts.size() < wanted) {
			T port = ports.createPort(name + " " + (managedPorts.size() + 1));
			managedPorts.add(port);
			portAdded(managedPorts.size() - 1, port);
		}
		while (managedPorts.size() > wanted) {
			int last = managedPorts.size() - 1;
			T port = managedPorts.remove(last);
			ports.removePort(port);
			portRemoved(last, port);
		}
	}

	/** Whether the managed port (or pair) at the index is in use. */
	protected boolean isConnected(int index) {
		return managedPorts.get(index).isConnected();
	}

	/** The prefix of the managed ports' names. */
	protected String getNamePrefix() {
		return name;
	}

	/** Makes a new port after the managed ones (the caller adds it to them). */
	protected T createPort() {
		T port = ports.createPort(name + " " + (managedPorts.size() + 1));
		portAdded(managedPorts.size(), port);
		return port;
	}

	/** Takes the port away from the operator. */
	protected void deletePort(T port) {
		ports.removePort(port);
	}

	/** Names the managed ports "<prefix> 1", "<prefix> 2", ... in their order. */
	protected void fixNames() {
		for (int i = 0; i < managedPorts.size(); i++) {
			ports.renamePort(managedPorts.get(i), name + "_tmp_" + (i + 1));
		}
		for (int i = 0; i < managedPorts.size(); i++) {
			ports.renamePort(managedPorts.get(i), name + " " + (i + 1));
		}
	}

	protected void portAdded(int index, T port) {}

	protected void portRemoved(int index, T port) {}
}
