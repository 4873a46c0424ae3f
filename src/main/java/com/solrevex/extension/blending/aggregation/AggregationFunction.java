package com.solrevex.extension.blending.aggregation;

import com.solrevex.belt.reader.MixedRow;
import com.solrevex.belt.reader.NumericRow;

/**
 * Instances accumulate rows separately; merge combines their partial results into one.
 */
public interface AggregationFunction {

    /**
     * Accept NumericRow of data
     */
    void accept(NumericRow row);

    /**
     * Accept MixedRow of data
     */
    void accept(MixedRow row);

    /**
     * merge aggregation results
     */
    void merge(AggregationFunction other);
}
