package com.solrevex.extension.blending.aggregation;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;

/**
 * initialize must be called before getIndex, which returns the destination index passed there.
 */
public interface AggregationManager {

	/**
	 * Check if the column type is valid. If the check is not successful, throws invalid column type,
	 * otherwise return clarified column type
	 * @param type
	 * 		the input column type
	 * @return the checked column type
	 */
	ColumnType<?> checkColumnType(ColumnType<?> type);

	/**
	 * Initialize the aggregation manager with the data to execute the aggregation on
	 * @param column
	 * 		the column to aggregate
	 * @param index
	 * 		the destination index
	 */
	void initialize(Column column, int index);

	AggregationFunction newFunction();

	/**
	 * The size argument is passed to the collector unchanged.
	 */
	AggregationCollector getCollector(int size);

	int getIndex();

	String getAggregationName();
}
