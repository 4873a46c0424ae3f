package com.solrevex.extension.blending.aggregation.manager.aggregator;

/**
 * Partial results from separate instances are combined through merge, which takes an instance of
 * the same implementation.
 */
public interface NumericAggregator {

    /**
     * accepts a new value
     */
    void accept(double value);

    /**
     * merge aggregation results
     */
    void merge(NumericAggregator other);


    /**
     * Returns the computed aggregation.
     * @return  aggregation value
     */
    double getValue();

}
