package com.solrevex.timeseriesanalysis.datamodel.series.interfaces;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;

import java.util.List;

/**
 * One or more named series of equal length over a shared index.
 *
 * @param <I>
 *            type of the index values
 * @param <V>
 *            type of the series values
 */
public interface ISeries<I, V> {

	/** The number of values of each series (the length of the index). */
	int getLength();

	int getNumberOfSeries();

	List<String> getSeriesNames();

	IndexDimension<I> getIndexDimension();

	List<SeriesValues<V>> getSeriesValuesList();
}
