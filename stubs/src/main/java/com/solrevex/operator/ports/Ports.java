// Stand-in for the SolreVex Studio core: the ordered, named ports of one side of a port owner.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Ports<T extends Port> {

	private String extenderPrefix;

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();

	protected Ports(PortOwner owner) {
		this.owner = owner;
	}

	public PortOwner getOwner() {
		return owner;
	}

	protected abstract T newPort(String name);

	public T createPort(String name) {
		return createPort(name, true);
	}

	public T createPort(String name, boolean add) {
		T port = newPort(name);
		if (add) {
			addPort(port);
		}
		return port;
	}

	public void addPort(T port) {
		if (getPortByName(port.getName()) != null) {
			throw new PortException("Port name already used: " + port.getName());
		}
		ports.add(port);
	}

	public void removePort(T port) {
		ports.remove(port);
	}

	/** Gives the port another name (one no other port here has). */
	public void renamePort(T port, String newName) {
		T other = getPortByName(newName);
		if (other != null && other != port) {
			throw new PortException("Port name already used: " + newName);
		}
		port.setName(newName);
	}

	public T getPortByName(String name) {
		for (T port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}

	/** Ports named "prefix n" are made as they are asked for by index, as a port extender keeps a free port. */
	public void setExtenderPrefix(String prefix) {
		this.extenderPrefix = prefix;
	}

	public T getPortByIndex(int index) {
		while (extenderPrefix != null && index >= ports.size()) {
			createPort(extenderPrefix + " " + (ports.size() + 1));
		}
		return ports.get(index);
	}

	public int getNumberOfPorts() {
		return ports.size();
	}

	public int getNumberOfConnectedPorts() {
		int n = 0;
		for (T port : ports) {
			if (port.isConnected()) {
				n++;
			}
		}
		return n;
	}

	public List<T> getAllPorts() {
		return Collections.unmodifiableList(new ArrayList<>(ports));
	}

	public String[] getPortNames() {
		String[] names = new String[ports.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ports.get(i).getName();
		}
		return names;
	}

	public void clear(int clearFlags) {
		for (T port : ports) {
			port.clear(clearFlags);
		}
	}

	public void freeMemory() {
		for (T port : ports) {
			port.freeMemory();
		}
	}

	public void lock() {
		ports.forEach(Port::lock);
	}

	public void unlock() {
		ports.forEach(Port::unlock);
	}

	private final List<Runnable> connectionObservers = new ArrayList<>();

	/** Runs the observer whenever a port here is connected or disconnected. */
	public void addConnectionObserver(Runnable observer) {
		connectionObservers.add(observer);
	}

	void fireConnectionChanged() {
		for (Runnable observer : new ArrayList<>(connectionObservers)) {
			observer.run();
		}
	}
}
