/*
 * Holds precomputed statistics for a numerical or datetime column: the missing count, minimum,
 * maximum and mean, all fixed at construction. The distinct-value count applies only to nominal
 * columns and throws UnsupportedOperationException here.
 */
package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;

/**
 * Simple implementation of {@link ColumnStatistics} with numerical values.
 */
class ColumnStatisticsSimpleNumerical implements ColumnStatistics {

    final private int missingCount;
    final private double minValue;
    final private double maxValue;
    final private double meanValue;

    /**
     * Values are stored as given. When a column has no present values, it passes Double.MAX_VALUE,
     * -Double.MAX_VALUE and NaN.
     */
    ColumnStatisticsSimpleNumerical(int missing, double minValue, double maxValue, double meanValue) {
        this.missingCount = missing;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.meanValue = meanValue;
    }

    @Override
    public int getMissingCount() {
        return missingCount;
    }

    @Override
    public int getDistinctNominalValueCount() throws UnsupportedOperationException {
        // Always throws, since a numeric column keeps no distinct-value count.
        throw new UnsupportedOperationException("Not supported for numerical column.");
    }

    @Override
    public double getMinValue() throws UnsupportedOperationException {
        return minValue;
    }

    @Override
    public double getMaxValue() throws UnsupportedOperationException {
        return maxValue;
    }

    @Override
    public double getMeanValue() throws UnsupportedOperationException {
        // Returned unchanged, so a column with no present values reports NaN.
        return meanValue;
    }

}
