// Stand-in for the SolreVex Studio core: the running aggregate of one group.
package com.solrevex.math.aggregation;

import com.solrevex.belt.reader.MixedRow;
import com.solrevex.belt.reader.NumericRow;

public interface AggregationFunction {

	void accept(NumericRow row);

	void accept(MixedRow row);

	/** Adds the other's (same kind) partial result. */
	void merge(AggregationFunction other);
}
