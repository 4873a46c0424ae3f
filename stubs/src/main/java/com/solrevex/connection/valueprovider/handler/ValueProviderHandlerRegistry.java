// Stand-in for the SolreVex Studio core: the value provider handlers by type; resolves a connection's values ("group.key" -> value), injecting values and filling %{key} placeholders.
package com.solrevex.connection.valueprovider.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.valueprovider.ValueProvider;
import com.solrevex.operator.Operator;

public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private static final Pattern PLACEHOLDER = Pattern.compile("%\\{([^}]+)}");

	private final Map<String, ValueProviderHandler> handlers = new ConcurrentHashMap<>();

	private ValueProviderHandlerRegistry() {}

	public void registerHandler(ValueProviderHandler handler) {
		handlers.put(handler.getType(), handler);
	}

	public ValueProviderHandler getHandler(String type) {
		return type == null ? null : handlers.get(type);
	}

	/** The types of the registered handlers, sorted. */
	public Set<String> getTypes() {
		return new TreeSet<>(handlers.keySet());
	}

	public boolean isTypeKnown(String type) {
		return getHandler(type) != null;
	}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The connection's values by "group.key". A placeholder %{key} is filled with the value of that key in the same
	 * group, %{group.key} with that value; one that names no value stays as it is. A value injected by a value
	 * provider of the connection whose type has a handler gets the value that handler gives, else it keeps its stored
	 * value; onlyInjected keeps only injected values.
	 */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyInjected) {
		Map<String, String> values = new LinkedHashMap<>();
		if (connection == null) {
			return values;
		}
		Map<String, List<ConfigurationParameter>> groups = connection.getConfiguration().getGroupMap();
		groups.forEach((group, parameters) -> parameters.stream().filter(p -> !onlyInjected || p.isInjected())
				.forEach(p -> values.put(group + "." + p.getName(), p.getValue())));
		for (ValueProvider vp : connection.getConfiguration().getValueProviders()) {
			ValueProviderHandler handler = getHandler(vp.getType());
			if (handler != null) {
				Map<String, String> injectables = new LinkedHashMap<>();
				groups.forEach((group, parameters) -> parameters.stream().filter(p -> vp.getName().equals(p.getInjectorName()))
						.forEach(p -> injectables.put(group + "." + p.getName(), p.getValue())));
				handler.injectValues(vp, injectables, operator, connection).forEach((key, value) -> {
					if (injectables.containsKey(key)) {
						values.put(key, value);
					}
				});
			}
		}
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
