// Stand-in for the SolreVex Studio core: builds a connection configuration group by group.
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.valueprovider.ValueProvider;

public class ConnectionConfigurationBuilder {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();
	private final List<ValueProvider> valueProviders = new ArrayList<>();

	public ConnectionConfigurationBuilder(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> parameters) {
		groups.put(group, new ArrayList<>(parameters));
		return this;
	}

	public ConnectionConfigurationBuilder withValueProviders(List<ValueProvider> providers) {
		valueProviders.clear();
		valueProviders.addAll(providers);
		return this;
	}

	public ConnectionConfiguration build() {
		return new ConnectionConfiguration(name, type, groups, valueProviders);
	}
}
