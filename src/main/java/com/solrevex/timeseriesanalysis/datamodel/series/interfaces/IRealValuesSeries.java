package com.solrevex.timeseriesanalysis.datamodel.series.interfaces;

/**
 * Series of real values (missing values are NaN).
 *
 * @param <I>
 *            type of the index values
 */
public interface IRealValuesSeries<I> extends ISeries<I, Double> {
}
