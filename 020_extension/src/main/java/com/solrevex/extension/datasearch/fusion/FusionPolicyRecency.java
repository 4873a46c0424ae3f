package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Takes the value of the most recently modified source (a source without a date is the oldest).
 */
public class FusionPolicyRecency extends AbstractFusionPolicy {

	private static final Comparator<FusionValue<?>> BY_RECENCY = Comparator.comparing(FusionValue::getRecency,
			Comparator.nullsFirst(Comparator.naturalOrder()));

	public FusionPolicyRecency() {
		super("Recency", "Selects the value of the most recently modified source");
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
		return pickBest(values, BY_RECENCY::compare);
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return pickBest(values, BY_RECENCY::compare);
	}

	@Override
	public Date getFusionResultDate(List<FusionValue<Date>> values) {
		return pickBest(values, BY_RECENCY::compare);
	}
}
