// Stand-in for the SolreVex Studio core: a connection's name, type, groups of stored values and value providers.
package com.solrevex.connection.configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.valueprovider.ValueProvider;

public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups;
	private final List<ValueProvider> valueProviders;

	ConnectionConfiguration(String name, String type, Map<String, List<ConfigurationParameter>> groups,
			List<ValueProvider> valueProviders) {
		this.name = name;
		this.type = type;
		this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
		this.valueProviders = List.copyOf(valueProviders);
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/** The connection's id: the stand-in keeps none beside its type and name, which identify it. */
	public String getId() {
		return type + ":" + name;
	}

	/** The groups in order, each with its values. */
	public Map<String, List<ConfigurationParameter>> getGroupMap() {
		return groups;
	}

	/** The groups in order. */
	public List<ConfigurationParameterGroup> getKeys() {
		return groups.entrySet().stream().map(e -> new ConfigurationParameterGroup(e.getKey(), e.getValue())).toList();
	}

	/** Every value by "group.name", in order. */
	public Map<String, ConfigurationParameter> getKeyMap() {
		Map<String, ConfigurationParameter> map = new LinkedHashMap<>();
		groups.forEach((group, parameters) -> parameters.forEach(p -> map.put(group + "." + p.getName(), p)));
		return map;
	}

	public List<ValueProvider> getValueProviders() {
		return valueProviders;
	}

	/** The value under "group.name", or null where there is none. */
	public ConfigurationParameter getParameter(String fullKey) {
		int dot = fullKey == null ? -1 : fullKey.indexOf('.');
		if (dot < 0) {
			return null;
		}
		List<ConfigurationParameter> group = groups.get(fullKey.substring(0, dot));
		if (group == null) {
			return null;
		}
		String key = fullKey.substring(dot + 1);
		return group.stream().filter(p -> key.equals(p.getName())).findFirst().orElse(null);
	}

	/** The keys ("group.name") of every value, in order. */
	public java.util.List<String> getAllParameterKeys() {
		java.util.List<String> keys = new java.util.ArrayList<>();
		groups.forEach((group, parameters) -> parameters.forEach(p -> keys.add(group + "." + p.getName())));
		return keys;
	}

	public String getValue(String fullKey) {
		ConfigurationParameter parameter = getParameter(fullKey);
		return parameter == null ? null : parameter.getValue();
	}
}
