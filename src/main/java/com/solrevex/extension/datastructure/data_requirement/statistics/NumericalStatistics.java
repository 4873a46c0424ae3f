/*
 * Numerical variant of AbstractStatistics in which every supported statistic is a Double. Merging
 * reduces a list of those doubles to one value, and cloning copies entries through setStatistic.
 */
package com.solrevex.extension.datastructure.data_requirement.statistics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Implementation of the {@link Statistics} interface for numerical values.
 * 
 */
public class NumericalStatistics extends AbstractStatistics {

	@Override
	public Map<StatisticType, Class<? extends Serializable>> getSupportedTypes() {
		Map<StatisticType, Class<? extends Serializable>> result = new LinkedHashMap<>();
		result.put(StatisticType.MEAN, Double.class);
		result.put(StatisticType.STD, Double.class);
		result.put(StatisticType.KURTOSIS, Double.class);
		result.put(StatisticType.SKEWNESS, Double.class);
		result.put(StatisticType.MIN, Double.class);
		result.put(StatisticType.MAX, Double.class);
		result.put(StatisticType.MEDIAN, Double.class);
		result.put(StatisticType.QUARTILE25, Double.class);
		result.put(StatisticType.QUARTILE75, Double.class);
		return result;
	}

	@Override
	public Serializable mergeStatValues(StatisticType type, List<Serializable> values) {
		DescriptiveStatistics ds = new DescriptiveStatistics();
		try {
			// All values are unboxed before the type is examined, so any non-Double fails here
			// with an IllegalArgumentException, whatever the type.
			values.forEach(v -> ds.addValue(((Double) v)));
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("Provided values aren't doubles, but should be merged to a double value. "
					+ "StatisticsType: " + type + "; values: " + values);
		}
		switch (type) {
		case MEAN:
		case STD:
		case KURTOSIS:
		case SKEWNESS:
		case MEDIAN:
		case QUARTILE25:
		case QUARTILE75:
			// These types are merged by the arithmetic mean of the inputs, e.g. MEDIANs of 3.0 and
			// 5.0 give 4.0 rather than a recomputed median.
			return ds.getMean();
		case MIN:
			// MIN and MAX take the smallest and largest input, e.g. 2.0 and 7.0 give 2.0 and 7.0.
			return ds.getMin();
		case MAX:
			return ds.getMax();
		default:
			throw new IllegalArgumentException("Provided Statistics type is not supported: " + type);
		}
	}

	@Override
	public Statistics createClone() {
		NumericalStatistics result = new NumericalStatistics();
		// The clone shares the Double values and starts with the merged flag false.
		getValues().forEach(result::setStatistic);
		return result;
	}

}
