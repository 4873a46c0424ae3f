package com.solrevex.timeseriesanalysis.basetransformation.peaktransformation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Finds the highest peaks greedily: the value farthest from the mean (above it for a maximum, below
 * it for a minimum) that is in no area yet starts a peak area, which grows to both sides while each
 * next value moves away from the peak (down for a maximum, up for a minimum) by at least the minimum
 * change times the series' standard deviation, compared with the last value taken. Up to
 * {@code sloppyValues} values in a row that do not may lie inside the area when a value after them
 * does. This repeats until the number of peaks is reached or every value is in an area.
 *
 * @param <T>
 *            type of the index values
 */
public class HighestPeakTransformation<T> extends AbstractPeakTransformation<T> {

	private final int sloppyValues;
	private final double minimumChange;

	public HighestPeakTransformation(boolean addPeakedSeries, int numberOfPeaks, boolean skipInvalidValues,
			PeakExtractionMethod method, int sloppyValues, double minimumChange) {
		super(addPeakedSeries, numberOfPeaks, skipInvalidValues, method);
		if (sloppyValues < 0) {
			throw new IllegalArgumentException("Sloppy values has to be at least 0. Given value was: " + sloppyValues);
		}
		if (minimumChange < 0) {
			throw new IllegalArgumentException("Minimum change has to be at least 0. Given value was: " + minimumChange);
		}
		this.sloppyValues = sloppyValues;
		this.minimumChange = minimumChange;
	}

	@Override
	protected List<PeakArea> findPeakAreas(double[] values) {
		int n = values.length;
		double mean = mean(values);
		double step = minimumChange * (n > 1 ? new DescriptiveStatistics(values).getStandardDeviation() : 0);
		boolean[] assigned = new boolean[n];
		int maxima = 0;
		int minima = 0;
		List<PeakArea> areas = new ArrayList<>();
		int limit = getNumberOfPeaks();
		boolean separately = getMethod() == PeakExtractionMethod.MAXIMA_AND_MINIMA_SEPARATELY;
		while (true) {
			boolean wantMaxima = getMethod().allowsMaxima() && (limit == 0 || (separately ? maxima : maxima + minima) < limit);
			boolean wantMinima = getMethod().allowsMinima() && (limit == 0 || (separately ? minima : maxima + minima) < limit);
			int seed = -1;
			int type = 0;
			double strength = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < n; i++) {
				if (assigned[i]) {
					continue;
				}
				if (wantMaxima && values[i] - mean > strength) {
					seed = i;
					type = 1;
					strength = values[i] - mean;
				}
				if (wantMinima && mean - values[i] > strength) {
					seed = i;
					type = -1;
					strength = mean - values[i];
				}
			}
			if (seed < 0) {
				return areas;
			}
			int to = grow(values, assigned, seed, type, 1, step);
			int from = grow(values, assigned, seed, type, -1, step);
			for (int i = from; i <= to; i++) {
				assigned[i] = true;
			}
			areas.add(new PeakArea(type, from, to, strength));
			if (type > 0) {
				maxima++;
			} else {
				minima++;
			}
		}
	}

	/** The last position of the area grown from the seed in the direction. */
	private int grow(double[] values, boolean[] assigned, int seed, int type, int direction, double step) {
		double last = values[seed];
		int lastTaken = seed;
		int misses = 0;
		for (int j = seed + direction; j >= 0 && j < values.length && !assigned[j]; j += direction) {
			if (type * (last - values[j]) >= step) {
				last = values[j];
				lastTaken = j;
				misses = 0;
			} else if (++misses > sloppyValues) {
				break;
			}
		}
		return lastTaken;
	}
}
