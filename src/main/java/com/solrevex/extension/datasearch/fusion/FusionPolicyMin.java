/*
 * Feeds the base class's numerical path with the smallest number; an empty array yields NaN.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Arrays;

/**
 * Takes the smallest number.
 */
public class FusionPolicyMin extends AbstractFusionPolicy {

	public FusionPolicyMin() {
		super("Min", "Selects the smallest value", values -> Arrays.stream(values).min().orElse(Double.NaN));
	}
}
