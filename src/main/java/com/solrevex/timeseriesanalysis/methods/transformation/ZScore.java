package com.solrevex.timeseriesanalysis.methods.transformation;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilders;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.exception.ArgumentIsNullException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * This <code>ZScore</code> detects peaks in an {@link IRealValuesSeries} based on Z-Score values.
 *
 */
public class ZScore implements SeriesTransformation<IRealValuesSeries<?>> {
	private boolean robustMeasures;
	private int lag;
	private double threshold;
	private double influence;

	/**
	 * Rejects lag <= 0, threshold <= 0 and influence outside [0, 1] with IllegalArgumentException.
	 */
	private ZScore(int lag, double threshold, double influence, boolean useRobustMeasures) {
		if (lag <= 0) {
			throw new IllegalArgumentException("Lag has to be greater than zero. Given value was: "+lag);
		}
		if (threshold <= 0) {
			throw new IllegalArgumentException("Threshold has to be greater than zero. Given value was: "+threshold);
		}
		if (influence < 0 || influence > 1) {
			throw new IllegalArgumentException("Influence has to be between 0 and 1. Given value was: "+influence);
		}
		this.lag = lag;
		this.threshold = threshold;
		this.influence = influence;
		this.robustMeasures = useRobustMeasures;
	}

	/**
	 * Creates a Z-Score value transformer.
	 *
	 * @param lag
	 *            The amount of lag values that Z-Score value calculation has to take into account.
	 * @param threshold
	 *            The threshold on which to distinguish signals and non-signals.
	 * @param influence
	 *            The influence of previous peaks to the signal output.
	 * @param useRobustMeasures
	 * 			if true the median and IQR will be used as robust statistics, otherwise average and std will be used
	 * @return A Z-Score value transformer.
	 */
	public static ZScore createZScore(int lag, double threshold, double influence, boolean useRobustMeasures) {
		return new ZScore(lag, threshold, influence, useRobustMeasures);
	}

	@Override
	public IRealValuesSeries<?> compute(IRealValuesSeries<?> series) {
		if (series == null) {
			throw new ArgumentIsNullException("series");
		}

		SeriesBuilder<IRealValuesSeries<?>> builder = SeriesBuilders.fromSeries(series);
		builder.indexDimension(series.getIndexDimension());

		for (SeriesValues<Double> seriesValues : series.getSeriesValuesList()) {
			builder.addRealValues(
					calculateZScore(seriesValues.getValues(), this.lag, this.threshold, this.influence, this.robustMeasures),
					seriesValues.getName());
		}
		return builder.build();
	}

	private static List<Double> calculateZScore(List<Double> values, int lag, double threshold, double influence, boolean robustMeasures) {
		if (lag >= values.size()) {
			throw new IllegalArgumentException("Lag (" + lag + ") can't be greater than or equal to series length (" + values.size() + ")");
		}

		List<Double> signals = new ArrayList<>(values.size());
		List<Double> filteredY = new ArrayList<>(values.size());
		List<Double> avgFilter = new ArrayList<>(values.size());
		List<Double> stdFilter = new ArrayList<>(values.size());
		// A window size of lag makes this a rolling window. Once lag values are held, each
		// addValue drops the oldest one.
		DescriptiveStatistics stats = new DescriptiveStatistics(lag);

		// init
		double center, dispersion;

		// Prefilled with NaN so set(i) is valid everywhere. The first lag signals are never
		// overwritten and stay NaN.
		for (int i = 0; i < values.size(); i++) {
			signals.add(Double.NaN);
			filteredY.add(Double.NaN);
			avgFilter.add(Double.NaN);
			stdFilter.add(Double.NaN);
		}

		// Seeds the window with the first lag raw values. A null value becomes NaN here.
		for (int i = 0; i < lag; i++) {
			filteredY.set(i, values.get(i));
			stats.addValue(values.get(i) != null ? values.get(i) : Double.NaN);
		}
		if(robustMeasures) {
			center = stats.getPercentile(50);	// median
			dispersion = stats.getPercentile(75) - stats.getPercentile(25);	// IQR
		} else {
			center = stats.getMean();
			dispersion = stats.getStandardDeviation();
		}
		// Stored at lag - 1 because each loop step compares against the statistics of index i - 1.
		avgFilter.set(lag - 1, center);
		stdFilter.set(lag - 1, dispersion);

		// Loop starts after the rolling avg and std have values
		for (int i = lag; i < values.size(); i++) {
			// A point is a peak when it deviates from the center by more than threshold times the
			// dispersion. With mean 5, std 1 and threshold 2, a value of 8 gives 1 and 6.5 gives
			// 0. A NaN center or dispersion never counts as a peak.
			double value = values.get(i) != null ? values.get(i) : Double.NaN;
			if (Math.abs(value - avgFilter.get(i - 1)) > threshold * stdFilter.get(i - 1)) {
				if (value > avgFilter.get(i - 1)) {
					// positive peak
					signals.set(i, 1.0);
				} else {
					// negative peak
					signals.set(i, -1.0);
				}
				// Damps the peak before it enters the window. With influence 0.5, value 10 and
				// previous filtered value 4, the result is 7. With influence 0 the previous
				// filtered value repeats.
				filteredY.set(i, influence * value + (1 - influence) * (filteredY.get(i - 1) != null ? filteredY.get(i - 1) : Double.NaN));
			} else {
				// no peak
				signals.set(i, 0.0);
				filteredY.set(i, values.get(i));
			}
			// Update rolling mean or median (center) and std or IQR (dispersion)
			stats.addValue(filteredY.get(i) != null ? filteredY.get(i) : Double.NaN);
			if(robustMeasures) {
				center = stats.getPercentile(50);	// median
				dispersion = stats.getPercentile(75) - stats.getPercentile(25);	// IQR
			} else {
				center = stats.getMean();
				dispersion = stats.getStandardDeviation();
			}
			avgFilter.set(i, center);
			stdFilter.set(i, dispersion);
		}

		// Holds one entry per input value: NaN for the first lag positions, then 1, -1 or 0.
		return signals;
	}


}
