/*
 * Adds each accepted double to a running total, and merge adds another SumAggregator's total into
 * it.
 */
package com.solrevex.extension.blending.aggregation.manager.aggregator;

public class SumAggregator implements NumericAggregator{

    private double sum = 0.0;

    @Override
    public void accept(double value) {
        this.sum += value;
    }

    @Override
    public void merge(NumericAggregator other) {
        // The cast requires other to be a SumAggregator; any other NumericAggregator throws
        // ClassCastException.
        SumAggregator sumOther = (SumAggregator) other;
        sum += sumOther.sum;
    }

    @Override
    public double getValue() {
        return this.sum;
    }
}
