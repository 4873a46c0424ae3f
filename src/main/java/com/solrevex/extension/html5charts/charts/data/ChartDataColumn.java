package com.solrevex.extension.html5charts.charts.data;

/**
 * The representation of a column for the {@link ChartData} class.
 */
public interface ChartDataColumn {

    /**
     * The type of the values in this column.
     * @return the type
     */
    DataType getDataType();

    /**
     * The name of the column, could be <code>null</code>.
     * @return the name or <code>null</code>
     */
    String getName();

    /**
     * Whether this column contains nominal values.
     * This is the same as <code>getDataType().equals(NOMINAL)</code>.
     * @return <code>true</code> if it is a nominal column
     */
    boolean isNominal();

    /**
     * Whether this column contains numerical values.
     * This is the same as <code>getDataType().equals(NUMERICAL)</code>.
     * @return <code>true</code> if it is a numerical column
     */
    boolean isNumerical();

    /**
     * Whether this column contains date_time values.
     * This is the same as <code>getDataType().equals(DATE_TIME)</code>.
     * @return <code>true</code> if it is a datetime column
     */
    boolean isDateTime();

    /**
     * A special column usually is the label or id column.
     * @return <code>true</code> if it is a special column.
     */
    boolean isSpecial();

    /**
     * The statistics of the values in this column.
     * @return the column statistics object
     */
    ColumnStatistics getStatistics();

}
