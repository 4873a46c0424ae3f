/*
 * Holds the names of the features making up a feature set, as a result object that can be stored
 * as JSON.
 */
package com.solrevex.extension.modelsimulator.operator.feature_engineering;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature set: the names of the features (attributes or generated ones) that form it.
 */
public class FeatureSetIOObject extends ResultObjectAdapter implements JsonStorableIOObject {

	private static final long serialVersionUID = 1L;

	private List<String> features = new ArrayList<>();

	protected FeatureSetIOObject() {
	}

	public FeatureSetIOObject(List<String> features) {
		// Copies the given list, so later changes to the caller's list do not reach this object.
		this.features = new ArrayList<>(features);
	}

	/**
	 * Returns the held list itself, not a copy.
	 */
	public List<String> getFeatures() {
		return features;
	}

	@Override
	public String toResultString() {
		return "Feature set: " + String.join(", ", features);
	}
}
