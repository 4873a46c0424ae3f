package com.solrevex.extension.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

import smile.math.Histogram;

public class Binning {

	/**
	 * Replaces zero probabilities in frequencyToPdf. It must stay positive so the replaced entries
	 * are no longer zero.
	 */
	public static final double EPISOLON = 1E-12;

	private Binning() {

	}

	/**
	 * Calculates the frequency for each x in the data set
	 *
	 * @param data
	 *            Data set
	 * @param k
	 *            Number of bins the data set should be splited into
	 * @return One histogram, as computed by {@link Histogram#histogram}, for each
	 *         array of the data set, all using the same k bins
	 */
	public static List<double[][]> binEqually(List<double[]> data, int k) {
		// Starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double and
		// would hide all-negative data. The orElse calls let an empty array leave the range
		// unchanged.
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		for (double[] d : data) {
			max = smile.math.Math.max(Arrays.stream(d).max().orElse(max), max);
			min = smile.math.Math.min(Arrays.stream(d).min().orElse(min), min);
		}

		// One shared set of breaks makes bin i cover the same interval in every returned
		// histogram, so the histograms can be compared.
		final double[] breaks = Histogram.breaks(min, max, k);

		List<double[][]> binnedData = new ArrayList<>(data.size());
		data.stream().forEach(values -> binnedData.add(Histogram.histogram(values, breaks)));

		return binnedData;
	}

	/**
	 * Converts frequency counts to probabilities, optionally replacing zero
	 * probabilities with {@link #EPISOLON}
	 *
	 * @param data
	 *            Frequency counts
	 * @return Estimated parameters for each input x
	 */
	public static double[] frequencyToPdf(double[] data, boolean replaceZeros) {
		// For counts {2, 0, 6} the sum is 8, giving {0.25, 0, 0.75}. With replaceZeros the 0
		// becomes 1E-12, so the result sums slightly above 1. If every count is zero, each entry
		// becomes NaN.
		final double sum = Arrays.stream(data).sum();

		// Calculate probability for each feature
		DoubleStream pdfOfX = Arrays.stream(data).map(x -> x / sum);

		if (replaceZeros) {
			// replace zero probabilities with a small epsilon to avoid probabilities being 0
			return pdfOfX.map(x -> x == 0 ? EPISOLON : x).toArray();
		} else {
			return pdfOfX.toArray();
		}
	}

}
