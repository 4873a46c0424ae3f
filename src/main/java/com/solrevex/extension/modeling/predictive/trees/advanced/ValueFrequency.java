/*
 * Holds a weighted and an unweighted frequency, both kept as strings rather than numbers. The
 * private no-argument constructor leaves both fields null for Jackson to fill in.
 */
package com.solrevex.extension.modeling.predictive.trees.advanced;

public class ValueFrequency {

	private final String weighted;
	private final String unweighted;

	/**
	 * Default constructor for deserialization
	 */
	private ValueFrequency() {
		weighted = null;
		unweighted = null;
	}

	public ValueFrequency(String weighted, String unweighted) {
		this.weighted = weighted;
		this.unweighted = unweighted;
	}

	public String getWeighted() {
		return weighted;
	}

	public String getUnweighted() {
		return unweighted;
	}

	@Override
	public String toString() {
		return "Frequency{" +
				"weighted='" + weighted + '\'' +
				", unweighted='" + unweighted + '\'' +
				'}';
	}
}
