package com.solrevex.extension.blending.aggregation;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;

/**
 * Sets aggregation function for an attribute and aggregates data.
 *
 */
public interface AggregationCollector {

	/**
	 * Store the function for the given store data index
	 *
	 * @param index
	 *            the index in the store
	 * @param function
	 *            the aggregation function
	 */
	void set(int index, AggregationFunction function);

	/**
	 * Merge values from different collectors and return the result
	 *
	 * @param context
	 *            the context in which work should be performed
	 * @return the aggregated column
	 */
	Column getResult(Context context);
}
