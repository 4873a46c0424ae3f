package com.solrevex.extension.modelsimulator.preparation.merge;

/**
 * A column offered as the key of the second data set, with how well it matches the first data set's key and how
 * much it looks like an id; columns of another kind than the first key are offered disabled.
 */
public class JoinKeyMatchElement {

	private final String key;
	private final double match;
	private final double idNess;
	private final boolean enabled;

	public JoinKeyMatchElement(String key, double match, double idNess, boolean enabled) {
		this.key = key;
		this.match = match;
		this.idNess = idNess;
		this.enabled = enabled;
	}

	public String getKey() {
		return key;
	}

	public double getMatch() {
		return match;
	}

	public double getIdNess() {
		return idNess;
	}

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return key;
	}
}
