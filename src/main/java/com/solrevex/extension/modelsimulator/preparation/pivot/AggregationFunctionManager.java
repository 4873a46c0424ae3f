package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.List;

/**
 * The aggregation functions that a column of a value type can be aggregated by.
 */
public final class AggregationFunctionManager {

	private static final List<String> NUMERICAL = Arrays.asList("sum", "average", "median", "minimum", "maximum",
			"standard_deviation", "variance", "count");
	private static final List<String> DATE = Arrays.asList("minimum", "maximum", "count");
	private static final List<String> NOMINAL = Arrays.asList("count", "mode", "least");

	private AggregationFunctionManager() {}

	public static List<String> getFunctionsForType(int valueType) {
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
			return DATE;
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
			return NUMERICAL;
		}
		return NOMINAL;
	}

	/** The function a column of the value type is aggregated by when dropped. */
	static String getDefaultFunction(int valueType) {
		return getFunctionsForType(valueType).get(0);
	}
}
