package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Takes the value of the most trusted source.
 */
public class FusionPolicyTrust extends AbstractFusionPolicy {

	private static final Comparator<FusionValue<?>> BY_TRUST = Comparator.comparingDouble(FusionValue::getTrustValue);

	public FusionPolicyTrust() {
		super("Trust", "Selects the value of the source with the highest trust");
	}

	@Override
	public boolean supportsDateValues() {
		return true;
	}

	@Override
	public boolean supportsNominalValues() {
		return true;
	}

	@Override
	public boolean supportsNumericValues() {
		return true;
	}

	@Override
	public double getFusionResultDouble(List<FusionValue<Double>> values) {
		return pickBest(values, BY_TRUST::compare);
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return pickBest(values, BY_TRUST::compare);
	}

	@Override
	public Date getFusionResultDate(List<FusionValue<Date>> values) {
		return pickBest(values, BY_TRUST::compare);
	}
}
