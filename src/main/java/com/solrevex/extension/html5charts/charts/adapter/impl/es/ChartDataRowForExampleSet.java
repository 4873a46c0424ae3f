/*
 * Presents one example as a chart row, held weakly; values are read per column through the
 * column's attribute, and missing values or a collected example yield NaN or "?".
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.es;

import com.solrevex.example.Example;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.tools.Tools;

import java.lang.ref.WeakReference;

class ChartDataRowForExampleSet implements ChartDataRow {

	private static final String MISSING_VALUE = "?";

	private WeakReference<Example> exampleWeakReference;

	ChartDataRowForExampleSet(final Example example) {
		this.exampleWeakReference = new WeakReference<>(example);
	}

	@Override
	public String getValueAsString(ChartDataColumn column) {
		Example example = exampleWeakReference.get();
		// for improved performance, avoid calling getValueAsString() on numerical attributes
		if (column != null &&column.isNumerical()) {
			double val = getValue(column);
			if (Double.isNaN(val)) {
				return MISSING_VALUE;
			} else {
				return Tools.formatIntegerIfPossible(val);
			}
		} else {
			// The cast means only ChartDataColumnForExampleSet columns are accepted; any other
			// implementation raises ClassCastException.
			return example != null && column != null ? example.getValueAsString(((ChartDataColumnForExampleSet)column).getAttribute()) : MISSING_VALUE;
		}
	}

	@Override
	public double getValue(ChartDataColumn column) {
		Example example = exampleWeakReference.get();
		return example != null && column != null ? example.getValue(((ChartDataColumnForExampleSet)column).getAttribute()) : Double.NaN;
	}
}
