package com.solrevex.timeseriesanalysis.basetransformation.peaktransformation;

import com.solrevex.timeseriesanalysis.basetransformation.SeriesBaseTransformation;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;

/**
 * Finds peaks in each series. The result holds, per input series, the series itself, its indicator
 * series ("_indicator": 1 within a maximum's area, -1 within a minimum's area, 0 elsewhere) and,
 * where asked for, its peaked series ("_peaked": the values within the peak areas, missing
 * elsewhere).
 *
 * @param <T>
 *            type of the index values
 */
public interface SeriesPeakTransformation<T> extends SeriesBaseTransformation<IRealValuesSeries<T>, IRealValuesSeries<T>> {

	String INDICATOR_POSTFIX = "_indicator";

	String PEAKED_POSTFIX = "_peaked";
}
