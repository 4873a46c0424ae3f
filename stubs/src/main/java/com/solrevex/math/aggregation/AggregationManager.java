// Stand-in for the SolreVex Studio core: one aggregation function (sum, count, ...) for one column, making functions per group and collecting their results.
package com.solrevex.math.aggregation;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;

public interface AggregationManager {

	/** The type of the result for a column of the type, null when the function cannot aggregate such a column. */
	ColumnType<?> checkColumnType(ColumnType<?> type);

	/** Binds to the column, read at the index of the rows handed to the functions. */
	void initialize(Column column, int index);

	/** A new function for one group. */
	AggregationFunction newFunction();

	/** A collector for the results of size groups. */
	AggregationCollector getCollector(int size);

	int getIndex();

	String getAggregationName();
}
