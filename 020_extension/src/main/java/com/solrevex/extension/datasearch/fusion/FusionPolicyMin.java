package com.solrevex.extension.datasearch.fusion;

import java.util.List;

/**
 * Takes the smallest number.
 */
public class FusionPolicyMin extends AbstractFusionPolicy {

	public FusionPolicyMin() {
		super("Min", "Selects the smallest value");
	}

	@Override
	public boolean supportsNumericValues() {
		return true;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		obvious = true;
		return values.stream().mapToDouble(FusionValue::getValue).min().orElse(Double.NaN);
	}
}
