package com.solrevex.extension.html5charts.charts.data;

import java.util.List;

/**
 * This class provides the functionality to have a 2D data structure with typed columns.
 * The type of a column must be one of nominal, numerical or date_time.
 */
public interface ChartData {
    /**
     * The name for the data is optional and could be <code>null</code>.
     *
     * @return the name
     */
    String getName();

    /**
     * The source for the data is optional and could be <code>null</code>.
     *
     * @return the source identifier
     */
    String getSource();

    /**
     * Returns the number of rows of all columns.
     *
     * @return the number of rows
     */
    int size();

    /**
     * Returns all columns.
     *
     * @return list of columns
     */
    List<ChartDataColumn> getAllColumns();

    /**
     * Returns the column with the IDs to detect points beyond single dimensions.
     * Could be <code>null</code>.
     *
     * @return the ID column
     */
    ChartDataColumn getIDColumn();

    /**
     * Returns the column with usually nominal values that can be used to present names of points.
     * Could be <code>null</code>.
     *
     * @return the label column
     */
    ChartDataColumn getLabelColumn();
    /**
     * Get the column corresponding to the given name.
     *
     * @param columnName name of the column that should be fetched
     * @return the column
     */
    ChartDataColumn getColumn(String columnName);

    /**
     * Get the row with the given index. The first row has the index 0 like in Java.
     * This method should return the same row each time.
     *
     * @param index index of the row
     * @return the row
     */
    ChartDataRow getRow(int index);

}
