/*
 * Registers the embedded dialect with the provider factory when the enum class initializes,
 * without a JDBC URL prefix, and offers a fixed set of five aggregate functions. All other SQL
 * behaviour comes from the DatabaseProvider defaults.
 */
package com.solrevex.extension.indatabase.provider.embedded;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;

/**
 * The embedded database dialect, chosen by hand (it claims no JDBC URL): ANSI SQL as the interface writes it.
 */
public enum EmbeddedProvider implements DatabaseProvider {

	INSTANCE;

	private static final String PROVIDER_ID = "embedded";

	/**
	 * Filled once in the static block and insertion-ordered. The same map instance is returned to
	 * every caller, so a change made through it is seen by all.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {
		// Registration runs in the static initializer, so the factory learns of this provider only
		// once the enum class is first initialized.
		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory.DatabaseProviderDescriptor(INSTANCE, 90));
		// Keyed by function name, so a repeated name would replace the earlier entry.
		// forEachOrdered keeps the listed order in the map.
		Stream.of(new FunctionDefinition("AVG", "average", "the average of the values", -1000),
				new FunctionDefinition("COUNT", "count", "number of rows", 3),
				new FunctionDefinition("MAX", "maximum", "the maximum value", -1000),
				new FunctionDefinition("MIN", "minimum", "the minimum value", -1000),
				new FunctionDefinition("SUM", "sum", "the sum of the values", -1000))
				.forEachOrdered(f -> AGGREGATEFUNCTIONS.put(f.getName(), f));
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public Map<String, FunctionDefinition> getAggregationFunctions() {
		return AGGREGATEFUNCTIONS;
	}
}
