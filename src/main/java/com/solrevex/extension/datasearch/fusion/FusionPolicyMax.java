/*
 * Feeds the base class's numerical path with the largest number; an empty array yields NaN.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Arrays;

/**
 * Takes the greatest number.
 */
public class FusionPolicyMax extends AbstractFusionPolicy {

	public FusionPolicyMax() {
		super("Max", "Selects the greatest value", values -> Arrays.stream(values).max().orElse(Double.NaN));
	}
}
