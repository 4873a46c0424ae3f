package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;


/**
 * Minimum, maximum, average and standard deviation of the present values of each numerical or date attribute (a
 * date counts as its milliseconds).
 */
public class NumericalStatisticsHandler {

	/** The statistics kept per attribute. */
	public enum Type {
		MIN, MAX, AVG, STD_DEV
	}

	private Map<String, Map<Type, Double>> statistics = new HashMap<>();

	NumericalStatisticsHandler() {
	}

	NumericalStatisticsHandler(NumericalStatisticsHandler other) {
		statistics = new HashMap<>(other.statistics);
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		statistics.remove(attribute.getName());
		if (attribute.isNominal()) {
			return;
		}
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double sum = 0;
		double squares = 0;
		int count = 0;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value)) {
				min = Math.min(min, value);
				max = Math.max(max, value);
				sum += value;
				squares += value * value;
				count++;
			}
		}
		Map<Type, Double> values = new EnumMap<>(Type.class);
		double average = count == 0 ? Double.NaN : sum / count;
		values.put(Type.MIN, count == 0 ? Double.NaN : min);
		values.put(Type.MAX, count == 0 ? Double.NaN : max);
		values.put(Type.AVG, average);
		values.put(Type.STD_DEV, count < 2 ? 0 : Math.sqrt(Math.max(0, (squares - count * average * average) / (count - 1))));
		statistics.put(attribute.getName(), values);
	}

	/** The attribute's statistics, or null for a nominal or unknown attribute. */
	public Map<Type, Double> getStatistics(String attributeName) {
		return statistics.get(attributeName);
	}

	public Map<Type, Double> getStatistics(Attribute attribute) {
		return getStatistics(attribute.getName());
	}
}
