package com.solrevex.timeseriesanalysis.datamodel.series;

import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;
import com.solrevex.timeseriesanalysis.exception.ArgumentIsNullException;

/**
 * Factory methods for {@link SeriesBuilder}s.
 */
public final class SeriesBuilders {

	private SeriesBuilders() {
	}

	/**
	 * An empty builder for a series of the same kind of values as the given one (neither its index
	 * nor its values are taken over).
	 */
	public static <S extends ISeries<?, ?>> SeriesBuilder<S> fromSeries(S series) {
		if (series == null) {
			throw new ArgumentIsNullException("series");
		}
		return new SeriesBuilder<>(SeriesBuilder.ValuesType.REAL);
	}
}
