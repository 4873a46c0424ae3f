/*
 * Nominal variant of AbstractStatistics that holds the observed values as a LinkedHashSet and
 * per-value frequencies as a LinkedHashMap. Merging unions the value sets and averages the
 * frequencies value by value. Cloning copies the entries through setStatistic.
 */
package com.solrevex.extension.datastructure.data_requirement.statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Implementation of the {@link Statistics} interface for nominal values. It does not offer any further methods beside the
 * {@link Statistics} interface methods, mainly implemented in {@link AbstractStatistics}.
 */
public class NominalStatistics extends AbstractStatistics {


	@Override
	public Map<StatisticType, Class<? extends Serializable>> getSupportedTypes() {
		Map<StatisticType, Class<? extends Serializable>> result = new LinkedHashMap<>();
		result.put(StatisticType.VALUES, LinkedHashSet.class);
		result.put(StatisticType.FREQUENCIES, LinkedHashMap.class);
		return result;
	}

	@Override
	public Serializable mergeStatValues(StatisticType type, List<Serializable> values) {
	    try {
            LinkedHashMap<String, Double> resultMap;
			switch (type) {
				case VALUES:
					// Union in order of first appearance across the inputs; a value seen in
					// several sets appears once.
					LinkedHashSet resultSet = new LinkedHashSet<>();
					for (Serializable val : values) {
						LinkedHashSet valuesSet = (LinkedHashSet) val;
						resultSet.addAll(valuesSet);
					}
					return resultSet;
				case FREQUENCIES:
					LinkedHashMap<String, DescriptiveStatistics> frequencies = new LinkedHashMap<>();
					for (Serializable val : values) {
                       // Unchecked cast: the keys are treated as String and the values as Double.
                       LinkedHashMap<String, Double> valuesSet = (LinkedHashMap<String, Double>) val;
						for (Map.Entry<String, Double> entry : valuesSet.entrySet()) {
							if (!frequencies.containsKey(entry.getKey())) {
								frequencies.put(entry.getKey(), new DescriptiveStatistics());
							}
							// Each value's frequency is averaged only over the inputs that contain
							// it, e.g. {a=0.5, b=0.5} and {a=1.0} merge to {a=0.75, b=0.5}.
							frequencies.get(entry.getKey()).addValue((double) entry.getValue());
						}
					}
					resultMap = new LinkedHashMap<>();
					frequencies.forEach((key, statValue) -> resultMap.put(key, statValue.getMean())
					);
					break;
				default:
					throw new IllegalArgumentException("Provided Statistics type is not supported: " + type);
			}
            return resultMap;
		} catch (ClassCastException e){
			throw new IllegalArgumentException("Provided values aren't of the correct type. "
					+ "StatisticsType: " + type + "; expected values type: " + this.getClass(type)
					+ "; values: " + values);
		}
	}

	@Override
	public Statistics createClone() {
		NominalStatistics result = new NominalStatistics();
		// Entries are checked again by setStatistic. The collections themselves are shared rather
		// than copied, and the merged flag is not carried over.
		getValues().forEach(result::setStatistic);
		return result;
	}

}
