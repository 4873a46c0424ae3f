// Stand-in for the SolreVex Studio core: a configurable connection of the older kind: a type and its parameter values.
package com.solrevex.connection.adapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class ConnectionAdapter {

	private final Map<String, String> parameters = new HashMap<>();

	private String name;

	public abstract String getTypeId();

	/** Whether a client of the connection's service has been made. */
	public boolean isConnected() {
		return false;
	}

	/** Makes the client of the connection's service. */
	public Object createConnection() throws Exception {
		throw new UnsupportedOperationException("No client for " + getTypeId() + " connections.");
	}

	/** Forgets what the connection has cached. */
	public void clearCache() {
		// nothing cached
	}

	/** Releases what the connection holds. */
	public void cleanUp() {
		clearCache();
	}

	public void configure(Map<String, String> parameters) {
		this.parameters.clear();
		this.parameters.putAll(parameters);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/** The test of this configurable; none by default. */
	public TestConfigurableAction getTestAction() {
		return null;
	}

	/** The actions this configurable offers beside its test; none by default. */
	public Collection<ConfigurableAction> getActions() {
		return Collections.emptyList();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
