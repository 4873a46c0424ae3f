/*
 * Counts the NaN values of an attribute over every row of an example set and stores the count
 * under the attribute name, replacing any earlier count.
 */
package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;


/**
 * The number of missing values of each attribute.
 */
public class MissingHandler {

	private Map<String, Integer> missingCounts = new HashMap<>();

	MissingHandler() {
	}

	MissingHandler(MissingHandler other) {
		missingCounts = new HashMap<>(other.missingCounts);
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		int missing = 0;
		for (Example example : exampleSet) {
			if (Double.isNaN(example.getValue(attribute))) {
				missing++;
			}
		}
		// Stored for every value type, so a column with nothing missing gets an explicit 0.
		missingCounts.put(attribute.getName(), missing);
	}

	/** The number of missing values, 0 for an unknown attribute. */
	public int getMissing(String attributeName) {
		return missingCounts.getOrDefault(attributeName, 0);
	}

	public int getMissing(Attribute attribute) {
		return getMissing(attribute.getName());
	}

	public Map<String, Integer> getMissingCountsMap() {
		// Returns the live map, so changes made through it affect later getMissing calls.
		return missingCounts;
	}
}
