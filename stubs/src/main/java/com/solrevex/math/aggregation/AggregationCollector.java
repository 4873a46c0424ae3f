// Stand-in for the SolreVex Studio core: gathers the group results of an aggregation into a column.
package com.solrevex.math.aggregation;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;

public interface AggregationCollector {

	/** Stores the function's result for the group index. */
	void set(int index, AggregationFunction function);

	/** The column of the group results; groups without a result are missing. */
	Column getResult(Context context);
}
