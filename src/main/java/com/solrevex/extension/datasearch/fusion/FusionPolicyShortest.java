/*
 * Negates the length so that pickBest's greatest element is the shortest text; different texts of
 * equal shortest length leave the result not obvious, and numbers and dates stay unsupported.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;
import java.util.List;

/**
 * Takes the shortest text.
 */
public class FusionPolicyShortest extends AbstractFusionPolicy {

	public FusionPolicyShortest() {
		super("Shortest", "Selects the shortest value");
	}

	@Override
	public boolean supportsNominalValues() {
		return true;
	}

	@Override
	public String getFusionResultString(List<FusionValue<String>> values) {
		return pickBest(values, Comparator.comparingInt(value -> -value.getValue().length()));
	}
}
