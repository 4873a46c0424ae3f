/*
 * Sums Math.log of each value, so getValue returns the log of their product; for example,
 * accepting 2 and 8 gives ln 16, about 2.77.
 */
package com.solrevex.extension.blending.aggregation.manager.aggregator;

public class LogProductAggregator implements NumericAggregator{
    private double logSum = 0.0;
    @Override
    public void accept(double value) {
        // A zero value adds negative infinity, and a negative value makes the sum NaN.
        logSum += Math.log(value);
    }

    @Override
    public void merge(NumericAggregator other) {
        LogProductAggregator productOther = (LogProductAggregator) other;
        logSum += productOther.logSum;
    }

    @Override
    public double getValue() {
        return logSum;
    }
}
