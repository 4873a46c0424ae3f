package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;

/**
 * The interface to access to column specific private methods.
 */
public interface ChartDataColumnSimple extends ChartDataColumn {

    /**
     * @return the number of rows for this column
     */
    int getNumberOfRows();

}
