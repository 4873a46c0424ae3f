/*
 * Marks a real values series whose index is the integer position index, so code can pick such
 * series out by type; it adds no state and hands index and values straight to its parent.
 */
package com.solrevex.timeseriesanalysis.datamodel.series;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IDefaultIndexRealValuesSeries;

import java.util.List;

/**
 * Real values series over the position index; made by the {@link SeriesBuilder}.
 */
class DefaultIndexRealValuesSeries extends RealValuesSeries<Integer> implements IDefaultIndexRealValuesSeries {

	DefaultIndexRealValuesSeries(IndexDimension<Integer> indexDimension, List<SeriesValues<Double>> seriesValuesList) {
		super(indexDimension, seriesValuesList);
	}
}
