// Stand-in for the SolreVex Studio core: one group of a connection's stored values.
package com.solrevex.connection.configuration;

import java.util.List;

public class ConfigurationParameterGroup {

	private final String group;
	private final List<ConfigurationParameter> parameters;

	public ConfigurationParameterGroup(String group, List<ConfigurationParameter> parameters) {
		this.group = group;
		this.parameters = parameters;
	}

	public String getGroup() {
		return group;
	}

	public List<ConfigurationParameter> getParameters() {
		return parameters;
	}
}
