package com.solrevex.timeseriesanalysis.methods.transformation;

import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * Transforms a series into a series of the same kind and length.
 *
 * @param <S>
 *            the series type
 */
public interface SeriesTransformation<S extends ISeries<?, ?>> {

	S compute(S series);
}
