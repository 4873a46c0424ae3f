package com.solrevex.extension.datasearch.fusion;

import java.util.Comparator;

/**
 * Takes the value of the most recently modified source (a source without a date is the oldest).
 */
public class FusionPolicyRecency extends AbstractFusionPolicy {

	public FusionPolicyRecency() {
		super("Recency", "Selects the value of the most recently modified source",
				Comparator.comparing(FusionValue::getRecency, Comparator.nullsFirst(Comparator.naturalOrder())));
	}
}
