/*
 * Holds fixed counts for a nominal column: the missing count and the number of distinct values,
 * both supplied by the caller. Min, max and mean have no meaning for text values, so those three
 * getters throw UnsupportedOperationException.
 */
package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;

/**
 * Simple implementation of {@link ColumnStatistics} with nominal values.
 */
class ColumnStatisticsSimpleNominal implements ColumnStatistics {

    final private int missingCount;
    final private int distinctNominalValueCount;

    ColumnStatisticsSimpleNominal(int missing, int distinctValues) {
        this.missingCount = missing;
        distinctNominalValueCount = distinctValues;
    }

    @Override
    public int getMissingCount() {
        return missingCount;
    }

    @Override
    public int getDistinctNominalValueCount() throws UnsupportedOperationException {
        // Returns the size of the column's distinct-value list as passed in at construction.
        return distinctNominalValueCount;
    }

    @Override
    public double getMinValue() throws UnsupportedOperationException {
        // Each of the three numeric getters throws on every call, so callers must check the column
        // type first.
        throw new UnsupportedOperationException("Not supported for nominal column.");
    }

    @Override
    public double getMaxValue() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported for nominal column.");
    }

    @Override
    public double getMeanValue() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Not supported for nominal column.");
    }

}
