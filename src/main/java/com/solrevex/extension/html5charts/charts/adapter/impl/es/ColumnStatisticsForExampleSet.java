/*
 * Computes column statistics on demand from the example set behind the adapter, resolving both the
 * attribute and the set through weak references on every call. A collected attribute yields 0
 * without any type check; otherwise an unsuitable type raises UnsupportedOperationException, and a
 * collected set yields 0. Values come from ExampleSet.getStatistics and are never cached here.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.es;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.extension.html5charts.charts.data.ColumnStatistics;

/**
 * Implementation of {@link ColumnStatistics} for an actual {@link ExampleSet} used in the {@link ChartDataForExampleSet}.
 */
public class ColumnStatisticsForExampleSet implements ColumnStatistics {

	private ChartDataForExampleSet adapter;

	private ChartDataColumnForExampleSet column;

	ColumnStatisticsForExampleSet(ChartDataForExampleSet adapter, ChartDataColumnForExampleSet column) {
		this.adapter = adapter;
		this.column = column;
	}
	
	@Override
	public int getMissingCount() {
		Attribute attribute = column.getAttribute();
		ExampleSet exampleSet = adapter.getExampleSet();

		// The UNKNOWN statistic is a double, and the cast truncates it to int.
		return attribute != null && exampleSet != null ? (int) exampleSet.getStatistics(attribute, Statistics.UNKNOWN) : 0;
	}

	@Override
	public int getDistinctNominalValueCount() throws UnsupportedOperationException {
		Attribute attribute = column.getAttribute();

		if (attribute != null) {
			if (!attribute.isNominal()) {
				// The message names the type from getDataType in lower case, for example
				// "numerical".
				throw new UnsupportedOperationException("Cannot get nominal values, column " + column.getName() + " is of type " + column.getDataType().toString().toLowerCase());
			}
			// Counted from the attribute's value mapping, so this needs no example set and still
			// works after the set is collected.
			return attribute.getMapping().getValues().size();
		}
		return 0;
	}

	@Override
	public double getMinValue() throws UnsupportedOperationException {
		Attribute attribute = column.getAttribute();
		ExampleSet exampleSet = adapter.getExampleSet();

		if (attribute != null) {
			// Min and max reject only nominal attributes, while the mean requires a numerical one,
			// so an attribute that is neither nominal nor numerical passes here but throws in
			// getMeanValue.
			if (attribute.isNominal()) {
				throw new UnsupportedOperationException("Cannot get minimum value, column " + column.getName() + " is nominal!");
			}
			return exampleSet != null ? exampleSet.getStatistics(attribute, Statistics.MINIMUM) : 0d;
		}
		return 0d;
	}

	@Override
	public double getMaxValue() throws UnsupportedOperationException {
		Attribute attribute = column.getAttribute();
		ExampleSet exampleSet = adapter.getExampleSet();

		if (attribute != null) {
			if (attribute.isNominal()) {
				throw new UnsupportedOperationException("Cannot get maximum value, column " + column.getName() + " is nominal!");
			}
			return exampleSet != null ? exampleSet.getStatistics(attribute, Statistics.MAXIMUM) : 0d;
		}
		return 0d;
	}

	@Override
	public double getMeanValue() throws UnsupportedOperationException {
		Attribute attribute = column.getAttribute();
		ExampleSet exampleSet = adapter.getExampleSet();

		if (attribute != null) {
			if (! attribute.isNumerical()) {
				throw new UnsupportedOperationException("Cannot get mean value, column " + column.getName() + " is not numerical!");
			}
			return exampleSet != null ? exampleSet.getStatistics(attribute, Statistics.AVERAGE) : 0d;
		}
		return 0d;
	}
}
