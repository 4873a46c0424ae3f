/*
 * Counts how often each present value of a nominal attribute occurs over every row. From the
 * sorted counts it derives the most and least frequent value with their counts, plus the numbers
 * of present and of all rows. The seven maps are keyed by attribute name and cleared together in
 * update, so an attribute is in all of them or in none. The getters fall back to 0, null or an
 * empty map.
 */
package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;


/**
 * How often each value of a nominal attribute occurs, with its most frequent (mode) and least frequent value.
 */
public class NominalValueCountHandler {

	/** Attribute name to its values and counts, most frequent first. */
	private Map<String, Map<String, Integer>> valueCounts = new HashMap<>();
	private Map<String, String> modeValues = new HashMap<>();
	private Map<String, Integer> modeCounts = new HashMap<>();
	private Map<String, String> leastValues = new HashMap<>();
	private Map<String, Integer> leastCounts = new HashMap<>();
	/**
	 * Rows whose value is not NaN, per attribute.
	 */
	private Map<String, Integer> nonMissingSize = new HashMap<>();
	/**
	 * All rows of the example set, missing ones included.
	 */
	private Map<String, Integer> totalSize = new HashMap<>();

	NominalValueCountHandler() {
	}

	NominalValueCountHandler(NominalValueCountHandler other) {
		// The outer maps are copied, but the inner sorted value-count maps are shared. update puts
		// new inner maps and does not change existing ones.
		valueCounts = new HashMap<>(other.valueCounts);
		modeValues = new HashMap<>(other.modeValues);
		modeCounts = new HashMap<>(other.modeCounts);
		leastValues = new HashMap<>(other.leastValues);
		leastCounts = new HashMap<>(other.leastCounts);
		nonMissingSize = new HashMap<>(other.nonMissingSize);
		totalSize = new HashMap<>(other.totalSize);
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		String name = attribute.getName();
		// Every map is cleared, including when the attribute is no longer nominal, so no figure
		// outlives the others.
		for (Map<String, ?> map : new Map[] { valueCounts, modeValues, modeCounts, leastValues, leastCounts,
				nonMissingSize, totalSize }) {
			map.remove(name);
		}
		if (!attribute.isNominal()) {
			return;
		}
		Map<String, Integer> counts = new HashMap<>();
		int present = 0;
		for (Example example : exampleSet) {
			if (!Double.isNaN(example.getValue(attribute))) {
				counts.merge(example.getNominalValue(attribute), 1, Integer::sum);
				present++;
			}
		}
		Map<String, Integer> sorted = new LinkedHashMap<>();
		// Sorted by count descending, with ties by value ascending. For example, {b=3, a=3, c=1}
		// becomes a=3, b=3, c=1.
		counts.entrySet().stream().sorted(Map.Entry.<String, Integer> comparingByValue(Collections.reverseOrder())
				.thenComparing(Map.Entry.comparingByKey())).forEach(e -> sorted.put(e.getKey(), e.getValue()));
		valueCounts.put(name, sorted);
		nonMissingSize.put(name, present);
		totalSize.put(name, exampleSet.size());
		for (Map.Entry<String, Integer> entry : sorted.entrySet()) {
			// putIfAbsent keeps the first entry as the mode, while put overwrites on each entry so
			// the last one is the least frequent. In the example, the mode is a with 3 and the
			// least frequent is c with 1. With no present values the loop never runs, so both stay
			// absent.
			modeValues.putIfAbsent(name, entry.getKey());
			modeCounts.putIfAbsent(name, entry.getValue());
			leastValues.put(name, entry.getKey());
			leastCounts.put(name, entry.getValue());
		}
	}

	/** The values and their counts, most frequent first; empty for an attribute that is not nominal. */
	public Map<String, Integer> getValueCounts(String attributeName) {
		// For an unknown or non-nominal attribute this is an immutable empty map.
		return valueCounts.getOrDefault(attributeName, Collections.emptyMap());
	}

	public Map<String, Integer> getValueCounts(Attribute attribute) {
		return getValueCounts(attribute.getName());
	}

	/** The most frequent value, or null. */
	public String getMode(String attributeName) {
		return modeValues.get(attributeName);
	}

	public String getMode(Attribute attribute) {
		return getMode(attribute.getName());
	}

	public int getModeCount(String attributeName) {
		return modeCounts.getOrDefault(attributeName, 0);
	}

	public int getModeCount(Attribute attribute) {
		return getModeCount(attribute.getName());
	}

	/** The least frequent value, or null. */
	public String getLeast(String attributeName) {
		return leastValues.get(attributeName);
	}

	public String getLeast(Attribute attribute) {
		return getLeast(attribute.getName());
	}

	public int getLeastCount(String attributeName) {
		return leastCounts.getOrDefault(attributeName, 0);
	}

	public int getLeastCount(Attribute attribute) {
		return getLeastCount(attribute.getName());
	}

	/** The number of present values. */
	public int getNonMissingSize(String attributeName) {
		// 0 for an attribute that is unknown or not nominal.
		return nonMissingSize.getOrDefault(attributeName, 0);
	}

	public Map<String, Map<String, Integer>> getValueCountsMap() {
		return valueCounts;
	}

	public Map<String, String> getModeValuesMap() {
		return modeValues;
	}

	public Map<String, Integer> getModeCountsMap() {
		return modeCounts;
	}

	public Map<String, String> getLeastValuesMap() {
		return leastValues;
	}

	public Map<String, Integer> getLeastCountsMap() {
		return leastCounts;
	}

	public Map<String, Integer> getNonMissingSizeMap() {
		return nonMissingSize;
	}

	public Map<String, Integer> getTotalSizeMap() {
		return totalSize;
	}
}
