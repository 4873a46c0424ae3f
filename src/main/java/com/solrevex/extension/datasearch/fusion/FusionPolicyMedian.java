package com.solrevex.extension.datasearch.fusion;

import java.util.Arrays;

/**
 * Takes the median of the numbers (the mean of the middle two for an even count).
 */
public class FusionPolicyMedian extends AbstractFusionPolicy {

	public FusionPolicyMedian() {
		super("Median", "Computes the median of the values", FusionPolicyMedian::median);
	}

	private static double median(double[] values) {
		double[] sorted = values.clone();
		Arrays.sort(sorted);
		int middle = sorted.length / 2;
		return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2;
	}
}
