package com.solrevex.extension.html5charts.charts.data;

/**
 * The supported data types within a {@link ChartDataColumn}.
 */
public enum DataType {
    /** Numerical values, real or integer. */
    NUMERICAL,
    /** Nominal values. */
    NOMINAL,
    /** Date time values, which are internally equal to numerical values, but externally typed as time. */
    DATE_TIME
}
