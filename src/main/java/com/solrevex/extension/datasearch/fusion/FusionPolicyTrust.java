package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;

/**
 * Takes the value of the most trusted source.
 */
public class FusionPolicyTrust extends AbstractFusionPolicy {

	public FusionPolicyTrust() {
		super("Trust", "Selects the value of the source with the highest trust", Comparator.comparingDouble(FusionValue::getTrustValue));
	}
}
