package com.solrevex.timeseriesanalysis.tools;

import java.util.List;

import com.solrevex.timeseriesanalysis.datamodel.dimension.RealValues;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;

/**
 * Makes series values.
 */
public final class SeriesUtils {

	private SeriesUtils() {}

	/** Values of the type (real values for both types) under the name. */
	public static SeriesValues<Double> createSeriesValues(List<Double> values, SeriesBuilder.ValuesType valuesType, String name) {
		return new RealValues(values, name);
	}
}
