package com.solrevex.extension.datasearch.fusion;

import java.util.List;

/**
 * Takes the mean of the numbers.
 */
public class FusionPolicyAverage extends AbstractFusionPolicy {

	public FusionPolicyAverage() {
		super("Average", "Computes the average of the values");
	}

	@Override
	public boolean supportsNumericValues() {
		return true;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		obvious = true;
		return values.stream().mapToDouble(FusionValue::getValue).average().orElse(Double.NaN);
	}
}
