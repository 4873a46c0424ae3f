/*
 * Registers a database provider with id "other" in DatabaseProviderFactory when the enum is
 * initialized, and fills a fixed table of eleven aggregate functions that getAggregationFunctions
 * hands out. The static block depends on textual order. INSTANCE and the map are initialized
 * before the block runs, so registration gets a non-null instance and the puts find an existing
 * map.
 */
package com.solrevex.extension.indatabase.provider.other;

import com.solrevex.extension.indatabase.operator.function.FunctionDefinition;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public enum GenericProvider implements DatabaseProvider {

	INSTANCE;

	private static final String PROVIDER_ID = "other";

	/**
	 * Insertion order is kept, so callers see the functions in the array's order. The same mutable
	 * map is returned on every call, so a change made by one caller is seen by all later ones.
	 */
	private static final Map<String, FunctionDefinition> AGGREGATEFUNCTIONS = new LinkedHashMap<>();

	static {

		DatabaseProviderFactory.registerProvider(new DatabaseProviderFactory
				.DatabaseProviderDescriptor(INSTANCE,
				100,
				""));
		FunctionDefinition[] aggregationFunctions = {
				new FunctionDefinition("AVG", "average", "Return the average value of the argument.", -1000),
				new FunctionDefinition("AVG(DISTINCT)", "average (distinct rows)", "Return the average of the distinct values of the argument.", -1000),
				new FunctionDefinition("COUNT", "count", "Return a count of the number of rows returned.", 3),
				new FunctionDefinition("COUNT(DISTINCT)", "count (distinct rows)", "Return the count of a number of different values.", 3),
				new FunctionDefinition("MAX", "maximum", "Return the maximum value.", -1000),
				new FunctionDefinition("MIN", "minimum", "Return the minimum value.", -1000),
				new FunctionDefinition("STDDEV_POP", "standard deviation", "Return the population standard deviation.", -1000),
				new FunctionDefinition("STDDEV_SAMP", "sample standard deviation", "Return the sample standard deviation.", -1000),
				new FunctionDefinition("SUM", "sum", "Return the sum.", -1000),
				new FunctionDefinition("VAR_POP", "variance", "Return the population standard variance.", -1000),
				new FunctionDefinition("VAR_SAMP", "sample variance", "Return the sample variance.", -1000),
		};
		// A repeated name would replace the earlier definition but keep its first position in the
		// map.
		Stream.of(aggregationFunctions).forEachOrdered(val -> AGGREGATEFUNCTIONS.put(val.getName(), val));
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
