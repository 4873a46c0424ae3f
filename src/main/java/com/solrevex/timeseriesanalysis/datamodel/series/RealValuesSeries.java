/*
 * Pairs one index with a list of named real value series: the length comes from the index, and the
 * count and the names come from the list. Nothing here checks that lengths match or names differ;
 * SeriesBuilder.build checks both before it creates one.
 */
package com.solrevex.timeseriesanalysis.datamodel.series;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Real values series over an index; made by the {@link SeriesBuilder}.
 */
class RealValuesSeries<I> implements IRealValuesSeries<I> {

	private final IndexDimension<I> indexDimension;
	private final List<SeriesValues<Double>> seriesValuesList;

	RealValuesSeries(IndexDimension<I> indexDimension, List<SeriesValues<Double>> seriesValuesList) {
		this.indexDimension = indexDimension;
		// The list is copied before it is wrapped, so adding to the builder's list later leaves
		// this series unchanged; the value objects in it are shared, not copied.
		this.seriesValuesList = Collections.unmodifiableList(new ArrayList<>(seriesValuesList));
	}

	@Override
	public int getLength() {
		return indexDimension.getLength();
	}

	@Override
	public int getNumberOfSeries() {
		return seriesValuesList.size();
	}

	@Override
	public List<String> getSeriesNames() {
		// Builds a new list on each call, in the order of the values list.
		List<String> names = new ArrayList<>();
		for (SeriesValues<Double> values : seriesValuesList) {
			names.add(values.getName());
		}
		return names;
	}

	@Override
	public IndexDimension<I> getIndexDimension() {
		return indexDimension;
	}

	@Override
	public List<SeriesValues<Double>> getSeriesValuesList() {
		return seriesValuesList;
	}
}
