/*
 * Date-time variant of AbstractStatistics: it lists which statistics hold Instants and which hold
 * doubles, merges per-type value lists from several objects, and clones by copying entries.
 * Merging averages every type except MIN and MAX, which take the earliest and latest Instant.
 */
package com.solrevex.extension.datastructure.data_requirement.statistics;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Implementation of the {@link Statistics} interface for date time values. In
 * {@link StatisticType#MEAN}, {@link StatisticType#MIN}, {@link StatisticType#MAX},
 * {@link StatisticType#MEDIAN}, {@link StatisticType#QUARTILE25} and
 * {@link StatisticType#QUARTILE75} an {@link java.time.Instant} is expected, and a double
 * for all other statistics. Calls to {@link Statistics#getValues()}, {@link Statistics#getStatistic(StatisticType)}
 * and {@link Statistics#setStatistic(StatisticType, Serializable)} follow this.
 *
 */
public class DateTimeStatistics extends AbstractStatistics {


	@Override
	public Map<StatisticType, Class<? extends Serializable>> getSupportedTypes() {
		// A new LinkedHashMap is built on each call, and AbstractStatistics consults it for every
		// get and set.
		Map<StatisticType, Class<? extends Serializable>> result = new LinkedHashMap<>();
		result.put(StatisticType.MEAN, Instant.class);
		result.put(StatisticType.STD, Double.class);
		result.put(StatisticType.KURTOSIS, Double.class);
		result.put(StatisticType.SKEWNESS, Double.class);
		result.put(StatisticType.MIN, Instant.class);
		result.put(StatisticType.MAX, Instant.class);
		result.put(StatisticType.MEDIAN, Instant.class);
		result.put(StatisticType.QUARTILE25, Instant.class);
		result.put(StatisticType.QUARTILE75, Instant.class);
		return result;
	}

	@Override
	public Serializable mergeStatValues(StatisticType type, List<Serializable> values) {
		try {
			DescriptiveStatistics ds = new DescriptiveStatistics();
			List<Instant> timeValues = new ArrayList<>();
			switch (type) {
			case MEAN:
			case MEDIAN:
			case QUARTILE25:
			case QUARTILE75:
				values.forEach(v -> ds.addValue(((Instant) v).toEpochMilli()));
				// Instants are averaged as epoch milliseconds and the mean is truncated toward
				// zero, e.g. 1000 ms and 2001 ms give 1500.5 and then 1500 ms.
				return Instant.ofEpochMilli((long) ds.getMean());
			case STD:
			case KURTOSIS:
			case SKEWNESS:
				values.forEach(v -> ds.addValue(((Double) v)));
				// Double statistics are merged by their plain arithmetic mean.
				return ds.getMean();
			case MIN:
				values.forEach(v -> timeValues.add(((Instant) v)));
				// MIN and MAX are chosen by Instant ordering, so no millisecond rounding happens
				// here.
				return Collections.min(timeValues);
			case MAX:
				values.forEach(v -> timeValues.add(((Instant) v)));
				return Collections.max(timeValues);
			default:
				throw new IllegalArgumentException("Provided Statistics type is not supported: " + type);
			}
		} catch (ClassCastException e){
			// A value of the wrong class shows up as a ClassCastException and is reported as an
			// IllegalArgumentException naming the type, its expected class and every value.
			throw new IllegalArgumentException("Provided values aren't of the correct type. "
					+ "StatisticsType: " + type + "; expected values type: " + this.getClass(type)
					+ "; values: " + values.stream().map(Object::toString).collect(Collectors.joining(", ")));
		}
	}

	@Override
	public Statistics createClone() {
		DateTimeStatistics result = new DateTimeStatistics();
		// Each entry goes back through setStatistic, so it is checked again. The value objects are
		// shared, and the clone's merged flag starts false.
		getValues().forEach(result::setStatistic);
		return result;
	}
}
