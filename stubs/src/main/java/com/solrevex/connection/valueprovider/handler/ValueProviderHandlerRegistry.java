// Stand-in for the SolreVex Studio core: resolves a connection's values ("group.key" -> value), filling %{key} placeholders.
package com.solrevex.connection.valueprovider.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.operator.Operator;

public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private static final Pattern PLACEHOLDER = Pattern.compile("%\\{([^}]+)}");

	private ValueProviderHandlerRegistry() {}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The connection's values by "group.key". A placeholder %{key} is filled with the value of that key in the same
	 * group, %{group.key} with that value; one that names no value stays as it is. The stand-in has no value
	 * providers, so injected values keep their stored value; onlyInjected keeps only those.
	 */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyInjected) {
		Map<String, String> values = new LinkedHashMap<>();
		if (connection == null) {
			return values;
		}
		Map<String, List<ConfigurationParameter>> groups = connection.getConfiguration().getKeyMap();
		groups.forEach((group, parameters) -> parameters.stream().filter(p -> !onlyInjected || p.isInjected())
				.forEach(p -> values.put(group + "." + p.getName(), p.getValue())));
		Map<String, String> resolved = new LinkedHashMap<>();
		values.forEach((key, value) -> resolved.put(key, resolve(key.substring(0, key.indexOf('.')), value, values)));
		return resolved;
	}

	private static String resolve(String group, String value, Map<String, String> values) {
		if (value == null) {
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(value);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String key = m.group(1);
			String replacement = values.containsKey(group + "." + key) ? values.get(group + "." + key) : values.get(key);
			m.appendReplacement(b, Matcher.quoteReplacement(replacement != null ? replacement
					: values.containsKey(key) || values.containsKey(group + "." + key) ? "" : m.group()));
		}
		m.appendTail(b);
		return b.toString();
	}
}
