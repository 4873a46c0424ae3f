package com.solrevex.extension.blending.aggregation.manager;

import com.solrevex.extension.blending.aggregation.AggregationFunction;

/**
 * Numeric functions expose their aggregated result as a single double.
 */
interface NumericAggregationFunction extends AggregationFunction{


    /**
     * Returns the computed aggregation.
     * @return the aggregation value
     */
    double getValue();
}
