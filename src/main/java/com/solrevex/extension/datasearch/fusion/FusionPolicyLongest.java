/*
 * Ranks texts by length through pickBest, so two different texts of equal greatest length make the
 * result not obvious; numbers and dates stay unsupported.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.List;

/**
 * Takes the longest text.
 */
public class FusionPolicyLongest extends AbstractFusionPolicy {

	public FusionPolicyLongest() {
		super("Longest", "Selects the longest value");
	}

	@Override
	public boolean supportsNominalValues() {
		return true;
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return pickBest(values, Comparator.comparingInt(value -> value.getValue().length()));
	}
}
