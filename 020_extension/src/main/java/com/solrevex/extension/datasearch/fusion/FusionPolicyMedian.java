package com.solrevex.extension.datasearch.fusion;

import java.util.List;

/**
 * Takes the median of the numbers (the mean of the middle two for an even count).
 */
public class FusionPolicyMedian extends AbstractFusionPolicy {

	public FusionPolicyMedian() {
		super("Median", "Computes the median of the values");
	}

	@Override
	public boolean supportsNumericValues() {
		return true;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		obvious = true;
		double[] sorted = values.stream().mapToDouble(FusionValue::getValue).sorted().toArray();
		if (sorted.length == 0) {
			return Double.NaN;
		}
		int middle = sorted.length / 2;
		return sorted.length % 2 == 1 ? sorted[middle] : (sorted[middle - 1] + sorted[middle]) / 2;
	}
}
