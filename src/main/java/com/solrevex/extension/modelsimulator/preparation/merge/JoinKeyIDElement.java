/*
 * Immutable pairing of a join key with its ID-ness score, ordered by key text alone, so equal keys
 * with different scores compare as equal.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

/**
 * A join key together with its ID-ness score.
 *
 */
public class JoinKeyIDElement implements Comparable<JoinKeyIDElement> {

	private final String key;
	private final double idNess;

	JoinKeyIDElement(String key, double idNess) {
		this.key = key;
		this.idNess = idNess;
	}

	public String getKey() {
		return key;
	}

	public double getIdNess() {
		return idNess;
	}

	@Override
	public int compareTo(JoinKeyIDElement o) {
		return key.compareTo(o.key);
	}
}
