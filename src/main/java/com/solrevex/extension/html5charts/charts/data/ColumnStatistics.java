package com.solrevex.extension.html5charts.charts.data;

/**
 * Some simple statistics for a column.
 */
public interface ColumnStatistics {

    /**
     * The number of missing values.
     * @return the number
     */
    int getMissingCount();

    /**
     * The number of distinct values if this is a nominal column.
     * @return the number
     * @throws UnsupportedOperationException if this is not a nominal column
     */
    int getDistinctNominalValueCount() throws UnsupportedOperationException;

    /**
     * The minimum value of numerical or datetime column.
     * @return the minimum value
     * @throws UnsupportedOperationException if this column has not a numerical or datetime data type
     */
    double getMinValue() throws UnsupportedOperationException;

    /**
     * The maximum value of numerical or datetime column.
     * @return the maximum value
     * @throws UnsupportedOperationException if this column has not a numerical or datetime data type
     */
    double getMaxValue() throws UnsupportedOperationException;

    /**
     * The arithmetic mean value of numerical or datetime column.
     * @return the mean value
     * @throws UnsupportedOperationException if this column has not a numerical or datetime data type
     */
    double getMeanValue() throws UnsupportedOperationException;
}
