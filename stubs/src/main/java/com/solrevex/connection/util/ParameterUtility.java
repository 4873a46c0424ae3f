// Stand-in for the SolreVex Studio core: builders and checks of connection values.
package com.solrevex.connection.util;

import java.util.function.BiConsumer;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.valueprovider.ValueProviderParameterBuilder;

public final class ParameterUtility {

	/** The message key of a required value that is missing. */
	public static final String VALIDATION_REQUIRED = "validation.required";

	private ParameterUtility() {}

	public static ConfigurationParameterBuilder getCPBuilder(String name) {
		return getCPBuilder(name, false);
	}

	public static ConfigurationParameterBuilder getCPBuilder(String name, boolean encrypted) {
		return new ConfigurationParameterBuilder(name, encrypted);
	}

	public static ValueProviderParameterBuilder getVPPBuilder(String name) {
		return getVPPBuilder(name, false);
	}

	public static ValueProviderParameterBuilder getVPPBuilder(String name, boolean encrypted) {
		return new ValueProviderParameterBuilder(name, encrypted);
	}

	/** Reports "group.key" as required when the value is missing or blank and not injected. */
	public static void validateParameterValue(String group, String key, ConnectionConfiguration configuration,
			BiConsumer<String, String> errorCollector) {
		String fullKey = group + "." + key;
		ConfigurationParameter parameter = configuration == null ? null : configuration.getParameter(fullKey);
		if (parameter == null || !parameter.isInjected() && (parameter.getValue() == null || parameter.getValue().isBlank())) {
			errorCollector.accept(fullKey, VALIDATION_REQUIRED);
		}
	}
}
