package com.solrevex.extension.html5charts.charts.data;

/**
 * A representation of a single row for the {@link ChartData} class.
 */
public interface ChartDataRow {

    /**
     * @param column the {@link ChartDataColumn} that should be fetched
     * @return the value as String
     */
    String getValueAsString(ChartDataColumn column);

    /**
     * @param column the {@link ChartDataColumn} that should be fetched
     * @return the value as double, if the value is <code>missing</code> returns a <code>NaN</code> value
     */
    double getValue(ChartDataColumn column);

}
