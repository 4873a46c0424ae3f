package com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces;

import java.util.List;

/**
 * The named values of one series.
 *
 * @param <T>
 *            type of the values
 */
public interface SeriesValues<T> {

	/** The values, in index order (not modifiable). */
	List<T> getValues();

	String getName();
}
