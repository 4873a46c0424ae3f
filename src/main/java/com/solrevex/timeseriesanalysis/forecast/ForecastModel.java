package com.solrevex.timeseriesanalysis.forecast;

import java.io.Serializable;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.IndexDimension;
import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.ISeries;

/**
 * A model that forecasts the next values of a time series.
 *
 * @param <I>
 * 		the index type
 * @param <V>
 * 		the value type
 */
public abstract class ForecastModel<I, V> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How many values the next forecast gives. */
	protected int forecastHorizon = 1;

	public int getForecastHorizon() {
		return forecastHorizon;
	}

	public void setForecastHorizon(int forecastHorizon) {
		this.forecastHorizon = forecastHorizon;
	}

	/** The next forecastHorizon values of the series' first values, named "forecast of &lt;name&gt;". */
	public SeriesValues<V> forecast(ISeries<I, V> series) {
		return forecastValues(series.getIndexDimension(), series.getSeriesValuesList().get(0),
				"forecast of " + series.getSeriesNames().get(0));
	}

	/** The next forecastHorizon values after the series with the index. */
	protected abstract SeriesValues<V> forecastValues(IndexDimension<I> indexDimension, SeriesValues<V> seriesValues,
			String forecastSeriesName);

	public abstract ForecastModel<I, V> copy();

	public abstract String getName();
}
