// Stand-in for com.altair.ks_engine, which no registry serves: the split measures a tree model names (the stand-in
// engine ranks every split by its information gain, whichever is chosen).
package com.altair.ks_engine.models;

public enum KSTreeMeasure {
	ENTROPY_VARIANCE("Entropy/Variance"), GINI_VARIANCE("Gini/Variance"),
	BONFERRONI_ADJUSTED_P_VALUE("Bonferroni adjusted p-value"),
	BONFERRONI_ADJUSTED_LOG_P_VALUE("Bonferroni adjusted log p-value");

	private final String name;

	KSTreeMeasure(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static KSTreeMeasure fromName(String name) {
		for (KSTreeMeasure measure : values()) {
			if (measure.name.equals(name)) {
				return measure;
			}
		}
		throw new IllegalArgumentException("Unknown measure " + name);
	}
}
