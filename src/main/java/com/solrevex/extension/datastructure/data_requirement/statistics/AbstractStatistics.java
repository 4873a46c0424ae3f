/*
 * Holds statistic values keyed by StatisticType in an EnumMap. On every get and set it checks that
 * the type is one the subclass lists in getSupportedTypes, and on set that the value has exactly
 * the listed class. Subclasses supply the supported types, the rule for merging a list of values
 * of one type, and a clone. mergeStatistics drives these to combine several objects of one class
 * into a new object flagged as merged.
 */
package com.solrevex.extension.datastructure.data_requirement.statistics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractStatistics implements Statistics {

	private static final long serialVersionUID = 8447767067504756923L;

	private boolean isMerged = false;

	private final EnumMap<StatisticType, Serializable> values;

	protected AbstractStatistics() {
        values = new EnumMap<>(Statistics.StatisticType.class);
	}

	@Override
	public Serializable getStatistic(StatisticType type) {
		checkType(type);
		return values.get(type);
	}

	@Override
	public Map<StatisticType, Serializable> getValues() {
		// Returns the backing map itself rather than a copy, so changes made through it show up in
		// this object.
		return values;
	}

	@Override
	public void setStatistic(StatisticType type, Serializable value) {
		checkType(type);
		// The class must match exactly, so a subclass, or an Integer where Double is listed, is
		// rejected. The value must not be null, since its class is read.
		if (!getSupportedTypes().get(type).equals(value.getClass())) {
			throw new IllegalArgumentException("Class of provided value (" + value.getClass().getName()
					+ ") is not supported for the statistic type " + type.toString() + " (class supported: "
					+ getSupportedTypes().get(type).getName() + ") for " + getClass().getName());
		}
		values.put(type, value);
	}

	@Override
	public Class<? extends Serializable> getClass(Statistics.StatisticType type) {
		checkType(type);
		return getSupportedTypes().get(type);
	}

	/**
	 * Merges statistics from the provided list to a new Statistics object
	 * 
	 * @param listOfStats
	 *            the list of Statistics objects
	 * @return a new Statistics object containing the merged statistics
	 */
	public static Statistics mergeStatistics(List<Statistics> listOfStats) {
		// listOfStats must hold at least one element. The first element fixes the class that every
		// other element must have, and it supplies the merge rules through mergeStatValues.
		Statistics reference = listOfStats.get(0);
		Statistics result = reference.createClone();
		result.setMerged(true);
		// collect all relevant statistics and group them by their StatisticType
		Map<Statistics.StatisticType, List<Serializable>> allValues = new EnumMap<>(Statistics.StatisticType.class);
		// Every supported type gets a list up front, so values from any element can be appended
		// without checks.
		reference.getSupportedTypes().keySet().forEach(statType -> allValues.put(statType, new ArrayList<>()));
		for (Statistics stat : listOfStats) {
			if (!stat.getClass().equals(reference.getClass())) {
				throw new IllegalArgumentException("Can only merge Statistics of the same class. Reference class is: "
						+ reference.getClass() + " but got: " + stat.getClass());
			}
			stat.getValues().forEach((key, value) -> allValues.get(key).add(value));
		}
		// call for each statistic the algorithm for merging values from its class
		for (Map.Entry<Statistics.StatisticType, List<Serializable>> entry : allValues.entrySet()) {
			if (!entry.getValue().isEmpty()) {
				// Types that no element has keep an empty list and are skipped. The rest get the
				// merged value, e.g. NumericalStatistics MEANs of 2.0 and 4.0 become 3.0.
				result.setStatistic(entry.getKey(), reference.mergeStatValues(entry.getKey(), entry.getValue()));
			}
		}
		return result;
	}

	@Override
	public void setMerged(boolean merged) {
		this.isMerged = merged;
	}

	@Override
	public boolean isMerged() {
		return isMerged;
	}

	private void checkType(StatisticType type) {
		if (!getSupportedTypes().containsKey(type)) {
			throw new IllegalArgumentException("Provided statistic type (" + type.toString() + ") not supported for "
					+ getClass().getName() + ".");
		}
	}

	@Override
	public String toString() {
		try {
			// Serialises this object to pretty-printed JSON with Jackson. If that fails, a
			// hand-built JSON-like text lists isMerged and each stored entry.
			return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			String[] valuesStrings = values.entrySet().stream()
					.map(entry -> '"' + entry.getKey().toString() + '"' + ": " + entry.getValue().toString())
					.toArray(String[]::new);
			return "{\n\t\"isMerged\":" + isMerged + "\n\t" + StringUtils.join(valuesStrings, ", \n \t") + "\n}";
		}
	}

}
