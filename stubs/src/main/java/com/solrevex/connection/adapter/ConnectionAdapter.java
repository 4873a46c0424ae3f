// Stand-in for the SolreVex Studio core: a configurable connection of the older kind: a type and its parameter values.
package com.solrevex.connection.adapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class ConnectionAdapter {

	private final Map<String, String> parameters = new HashMap<>();

	private String name;

	public abstract String getTypeId();

	public void configure(Map<String, String> parameters) {
		this.parameters.clear();
		this.parameters.putAll(parameters);
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The action testing this connection; null if it has none. */
	public TestConfigurableAction getTestAction() {
		return null;
	}

	/** The further actions of this connection. */
	public Collection<ConfigurableAction> getActions() {
		return List.of();
	}
}
