/*
 * Feeds the base class's numerical path with the mean; an empty array yields NaN.
 */
package com.solrevex.extension.datasearch.fusion;

import java.util.Arrays;

/**
 * Takes the mean of the numbers.
 */
public class FusionPolicyAverage extends AbstractFusionPolicy {

	public FusionPolicyAverage() {
		super("Average", "Computes the average of the values", values -> Arrays.stream(values).average().orElse(Double.NaN));
	}
}
