// Stand-in for the SolreVex Studio core: a connection's name, type and groups of stored values.
package com.solrevex.connection.configuration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups;

	ConnectionConfiguration(String name, String type, Map<String, List<ConfigurationParameter>> groups) {
		this.name = name;
		this.type = type;
		this.groups = Collections.unmodifiableMap(new LinkedHashMap<>(groups));
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/** The groups in order, each with its values. */
	public Map<String, List<ConfigurationParameter>> getKeyMap() {
		return groups;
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
