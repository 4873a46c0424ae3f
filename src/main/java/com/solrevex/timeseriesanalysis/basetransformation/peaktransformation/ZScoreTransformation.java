package com.solrevex.timeseriesanalysis.basetransformation.peaktransformation;

import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.methods.transformation.ZScore;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds peaks by smoothed Z-Scores ({@link ZScore}): each run of consecutive positive signals is a
 * maximum's area, each run of negative signals a minimum's area. The areas farthest from the mean
 * are kept.
 *
 * @param <T>
 *            type of the index values
 */
public class ZScoreTransformation<T> extends AbstractPeakTransformation<T> {

	private final ZScore zScore;

	private ZScoreTransformation(boolean addPeakedSeries, int numberOfPeaks, boolean skipInvalidValues,
			PeakExtractionMethod method, ZScore zScore) {
		super(addPeakedSeries, numberOfPeaks, skipInvalidValues, method);
		this.zScore = zScore;
	}

	/**
	 * @see ZScore#createZScore(int, double, double, boolean) for lag, threshold, influence and robust
	 *      measures
	 */
	public static <T> ZScoreTransformation<T> createZScore(boolean addPeakedSeries, int numberOfPeaks,
			boolean skipInvalidValues, PeakExtractionMethod method, int lag, double threshold, double influence,
			boolean robustMeasures) {
		return new ZScoreTransformation<>(addPeakedSeries, numberOfPeaks, skipInvalidValues, method,
				ZScore.createZScore(lag, threshold, influence, robustMeasures));
	}

	@Override
	protected List<PeakArea> findPeakAreas(double[] values) {
		List<Double> list = new ArrayList<>(values.length);
		for (double value : values) {
			list.add(value);
		}
		IRealValuesSeries<?> single = new SeriesBuilder<IRealValuesSeries<?>>(SeriesBuilder.ValuesType.REAL)
				.addRealValues(list, "values").build();
		List<Double> signals = zScore.compute(single).getSeriesValuesList().get(0).getValues();
		double mean = mean(values);
		List<PeakArea> areas = new ArrayList<>();
		int i = 0;
		while (i < values.length) {
			int type = signal(signals.get(i));
			if (type == 0) {
				i++;
				continue;
			}
			int from = i;
			double strength = Double.NEGATIVE_INFINITY;
			while (i < values.length && signal(signals.get(i)) == type) {
				strength = Math.max(strength, type * (values[i] - mean));
				i++;
			}
			areas.add(new PeakArea(type, from, i - 1, strength));
		}
		return selectAreas(areas);
	}

	private static int signal(double value) {
		return Double.isNaN(value) ? 0 : (int) Math.signum(value);
	}
}
