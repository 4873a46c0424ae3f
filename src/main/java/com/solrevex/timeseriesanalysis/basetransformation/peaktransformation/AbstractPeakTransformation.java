package com.solrevex.timeseriesanalysis.basetransformation.peaktransformation;

import com.solrevex.timeseriesanalysis.datamodel.dimension.interfaces.SeriesValues;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilder;
import com.solrevex.timeseriesanalysis.datamodel.series.SeriesBuilders;
import com.solrevex.timeseriesanalysis.datamodel.series.interfaces.IRealValuesSeries;
import com.solrevex.timeseriesanalysis.exception.ArgumentIsNullException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the peak transformations: handles invalid values, builds the indicator and peaked
 * series, and selects the peak areas by the {@link PeakExtractionMethod} and number of peaks.
 * Implementations find the peak areas of the valid values.
 *
 * @param <T>
 *            type of the index values
 */
public abstract class AbstractPeakTransformation<T> implements SeriesPeakTransformation<T> {

	/** Which peaks are extracted. */
	public enum PeakExtractionMethod {
		/** The highest maxima. */
		ONLY_MAXIMA("only maxima"),
		/** The lowest minima. */
		ONLY_MINIMA("only minima"),
		/** The number of peaks of maxima and, apart, of minima. */
		MAXIMA_AND_MINIMA_SEPARATELY("maxima and minima separately"),
		/** The number of peaks of maxima and minima together, the farthest from the mean first. */
		MAXIMA_AND_MINIMA("maxima and minima");

		private final String text;

		PeakExtractionMethod(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * @param text
		 *            the {@link #toString()} text of a method
		 * @throws IllegalArgumentException
		 *             if no method has this text
		 */
		public static PeakExtractionMethod getMethod(String text) {
			for (PeakExtractionMethod method : values()) {
				if (method.text.equals(text)) {
					return method;
				}
			}
			throw new IllegalArgumentException("Provided text (" + text + ") does not match with a peak extraction method. "
					+ "Possible values are: " + Arrays.toString(values()));
		}

		boolean allowsMaxima() {
			return this != ONLY_MINIMA;
		}

		boolean allowsMinima() {
			return this != ONLY_MAXIMA;
		}
	}

	/** A peak area: positions from..to (inclusive) of the valid values, of a maximum (1) or minimum (-1). */
	protected static final class PeakArea {

		final int type;
		final int from;
		final int to;
		/** How far the peak lies from the mean, in its direction; larger is stronger. */
		final double strength;

		public PeakArea(int type, int from, int to, double strength) {
			this.type = type;
			this.from = from;
			this.to = to;
			this.strength = strength;
		}
	}

	private final boolean addPeakedSeries;
	private final int numberOfPeaks;
	private final boolean skipInvalidValues;
	private final PeakExtractionMethod method;

	/**
	 * @param numberOfPeaks
	 *            peaks to extract (per type for {@link PeakExtractionMethod#MAXIMA_AND_MINIMA_SEPARATELY});
	 *            0 extracts all
	 */
	protected AbstractPeakTransformation(boolean addPeakedSeries, int numberOfPeaks, boolean skipInvalidValues,
			PeakExtractionMethod method) {
		if (numberOfPeaks < 0) {
			throw new IllegalArgumentException("Number of peaks has to be at least 0. Given value was: " + numberOfPeaks);
		}
		if (method == null) {
			throw new ArgumentIsNullException("method");
		}
		this.addPeakedSeries = addPeakedSeries;
		this.numberOfPeaks = numberOfPeaks;
		this.skipInvalidValues = skipInvalidValues;
		this.method = method;
	}

	protected int getNumberOfPeaks() {
		return numberOfPeaks;
	}

	protected PeakExtractionMethod getMethod() {
		return method;
	}

	/**
	 * The selected peak areas of the given (valid, finite) values.
	 */
	protected abstract List<PeakArea> findPeakAreas(double[] values);

	@Override
	public IRealValuesSeries<T> compute(IRealValuesSeries<T> series) {
		if (series == null) {
			throw new ArgumentIsNullException("series");
		}
		SeriesBuilder<IRealValuesSeries<T>> builder = SeriesBuilders.fromSeries(series);
		builder.indexDimension(series.getIndexDimension());
		for (SeriesValues<Double> seriesValues : series.getSeriesValuesList()) {
			List<Double> values = seriesValues.getValues();
			int[] positions = new int[values.size()];
			int valid = 0;
			for (int i = 0; i < values.size(); i++) {
				double value = values.get(i);
				if (Double.isNaN(value) || Double.isInfinite(value)) {
					if (!skipInvalidValues) {
						throw new IllegalArgumentException("Series '" + seriesValues.getName()
								+ "' contains invalid values (missing or infinite) at position " + i + ".");
					}
				} else {
					positions[valid++] = i;
				}
			}
			double[] validValues = new double[valid];
			for (int i = 0; i < valid; i++) {
				validValues[i] = values.get(positions[i]);
			}
			Double[] indicator = new Double[values.size()];
			Double[] peaked = new Double[values.size()];
			Arrays.fill(indicator, 0d);
			Arrays.fill(peaked, Double.NaN);
			for (PeakArea area : findPeakAreas(validValues)) {
				for (int i = area.from; i <= area.to; i++) {
					indicator[positions[i]] = (double) area.type;
					peaked[positions[i]] = validValues[i];
				}
			}
			builder.addRealValues(values, seriesValues.getName());
			builder.addRealValues(Arrays.asList(indicator), seriesValues.getName() + INDICATOR_POSTFIX);
			if (addPeakedSeries) {
				builder.addRealValues(Arrays.asList(peaked), seriesValues.getName() + PEAKED_POSTFIX);
			}
		}
		return builder.build();
	}

	/**
	 * Keeps the areas the method and number of peaks ask for, the strongest first.
	 */
	protected List<PeakArea> selectAreas(List<PeakArea> areas) {
		List<PeakArea> sorted = new ArrayList<>(areas);
		sorted.sort(Comparator.comparingDouble((PeakArea a) -> -a.strength));
		List<PeakArea> selected = new ArrayList<>();
		int maxima = 0;
		int minima = 0;
		for (PeakArea area : sorted) {
			boolean maximum = area.type > 0;
			if (maximum ? !method.allowsMaxima() : !method.allowsMinima()) {
				continue;
			}
			if (numberOfPeaks > 0) {
				if (method == PeakExtractionMethod.MAXIMA_AND_MINIMA_SEPARATELY) {
					if ((maximum ? maxima : minima) >= numberOfPeaks) {
						continue;
					}
				} else if (maxima + minima >= numberOfPeaks) {
					break;
				}
			}
			selected.add(area);
			if (maximum) {
				maxima++;
			} else {
				minima++;
			}
		}
		return selected;
	}

	protected static double mean(double[] values) {
		double sum = 0;
		for (double value : values) {
			sum += value;
		}
		return values.length == 0 ? 0 : sum / values.length;
	}
}
