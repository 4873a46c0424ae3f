package com.solrevex.timeseriesanalysis.basetransformation;

import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * Transforms a series into another series, which may differ in kind and length.
 *
 * @param <S>
 *            the input series type
 * @param <R>
 *            the result series type
 */
public interface SeriesBaseTransformation<S extends ISeries<?, ?>, R extends ISeries<?, ?>> {

	R compute(S series);
}
