/*
 * Represents one row by its index alone. Each read finds the concrete column class with instanceof
 * and asks that column for the value at this index. Only the three simple column classes are
 * handled; any other column type gets an UnsupportedOperationException.
 */
package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.tools.Tools;

import java.util.Date;

/**
 * The central interface between column specific storage and its access.
 */
class ChartDataRowSimple implements ChartDataRow {

    final private int row;

    ChartDataRowSimple(int row) {
        this.row = row;
    }

    @Override
    public String getValueAsString(ChartDataColumn column) {
        if (column instanceof ChartDataColumnSimpleNominal) {
            // Nominal strings are returned unchanged, including null for a missing entry.
            return ((ChartDataColumnSimpleNominal)column).getNominalValue(row);
        } else if (column instanceof ChartDataColumnSimpleNumerical) {
            // Formats the double, so 3 becomes "3.0" and a missing value becomes "NaN".
            return String.valueOf(((ChartDataColumnSimpleNumerical)column).getValue(row));
        } else if (column instanceof ChartDataColumnSimpleDatetime) {
            // The value is taken as milliseconds since the epoch, which is what the Date
            // constructor expects. A missing value stays NaN, as in the numerical column.
            double value = ((ChartDataColumnSimpleDatetime)column).getValue(row);
            // The cast to long drops any fraction of a millisecond before formatting.
            return Double.isNaN(value) ? String.valueOf(value) : Tools.formatDateTime(new Date((long)value));
        }
        throw new UnsupportedOperationException("column type unknown!");
    }

    @Override
    public double getValue(ChartDataColumn column) {
        if (column instanceof ChartDataColumnSimpleNominal) {
            // A nominal value becomes the position of the row's string among the column's distinct
            // values, so equal strings give equal numbers.
            return ((ChartDataColumnSimpleNominal)column).getIndexOfString(((ChartDataColumnSimpleNominal)column).getNominalValue(row));
        } else if (column instanceof ChartDataColumnSimpleNumerical) {
            return ((ChartDataColumnSimpleNumerical)column).getValue(row);
        } else if (column instanceof ChartDataColumnSimpleDatetime) {
            return ((ChartDataColumnSimpleDatetime)column).getValue(row);
        }
        throw new UnsupportedOperationException("column type unknown!");
    }

}
