/*
 * Base for in-memory chart data. It keeps a list of typed columns and builds one small row object
 * per index, and each row reads its value from a column on demand. Label and ID columns are
 * appended to the column list if they are absent. The row count comes from the first column only,
 * so all columns are expected to have the same length.
 */
package com.solrevex.extension.html5charts.charts.data.impl;

import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for simple {@link ChartData} implementations.
 */
public abstract class AbstractChartDataSimple implements ChartData {

    final private List<ChartDataColumnSimple> columns;
    final private ChartDataColumnSimple labelColumn;
    final private ChartDataColumnSimple idColumn;
    final private List<ChartDataRow> rows;

    public AbstractChartDataSimple(List<ChartDataColumnSimple> columns, ChartDataColumnSimple labelColumn, ChartDataColumnSimple idColumn) {
        // An empty list is allowed and gives zero rows unless a label or ID column is added below.
        if (columns == null) {
            throw new IllegalArgumentException("columns must not be null!");
        }
        // The given list is kept, not copied, so adding the label and ID columns below also
        // changes the caller's list.
        this.columns = columns;
        this.labelColumn = labelColumn;
        if (labelColumn != null && !this.columns.contains(labelColumn)) {
            this.columns.add(labelColumn);
        }
        this.idColumn = idColumn;
        if (idColumn != null && !this.columns.contains(idColumn)) {
            this.columns.add(idColumn);
        }
        // This runs after the adds, so a lone label column of 5 values in an empty list still
        // gives 5 rows.
        int numberOfRows = !columns.isEmpty() ? columns.get(0).getNumberOfRows() : 0;
        rows = new ArrayList<>(!columns.isEmpty() ? numberOfRows : 0);
        for (int i = 0; i < numberOfRows; i++) {
            // Rows are built once here, so getRow returns the same object on each call for a given
            // index.
            rows.add(new ChartDataRowSimple(i));
        }
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public List<ChartDataColumn> getAllColumns() {
        // Returns a copy, so callers cannot add or remove internal columns.
        return new ArrayList<>(columns);
    }

    @Override
    public ChartDataColumn getIDColumn() {
        return idColumn;
    }

    @Override
    public ChartDataColumn getLabelColumn() {
        return labelColumn;
    }

    @Override
    public ChartDataColumn getColumn(String columnName) {
        // A null name matches nothing. With duplicate names the first column in list order wins,
        // and no match gives null.
        return columns.stream().filter(col -> columnName != null && columnName.equals(col.getName())).findFirst().orElse(null);
    }

    @Override
    public ChartDataRow getRow(int index) {
        // Out-of-range indexes return null rather than throwing.
        if (index < 0 || index >= rows.size()) {
            return null;
        }
        return rows.get(index);
    }

}
