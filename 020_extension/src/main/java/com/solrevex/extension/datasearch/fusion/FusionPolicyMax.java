package com.solrevex.extension.datasearch.fusion;

import java.util.List;

/**
 * Takes the greatest number.
 */
public class FusionPolicyMax extends AbstractFusionPolicy {

	public FusionPolicyMax() {
		super("Max", "Selects the greatest value");
	}

	@Override
	public boolean supportsNumericValues() {
		return true;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		obvious = true;
		return values.stream().mapToDouble(FusionValue::getValue).max().orElse(Double.NaN);
	}
}
