/*
 * Keeps, per attribute name, the earliest and latest present value of a date attribute as
 * formatted text, plus the time between them. update recomputes one attribute from an example set,
 * and the getters read the stored map.
 */
package com.solrevex.extension.modelsimulator.preparation.statistics;

import java.time.Duration;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Tools;


/**
 * The earliest and latest date of each date attribute and the time between them, as text.
 */
public class DateStatisticsHandler {

	/** The statistics kept per attribute. */
	public enum Type {
		FROM, UNTIL, DURATION
	}

	/**
	 * Keyed by attribute name. There is no entry for an attribute that is not a date or has only
	 * missing values.
	 */
	private Map<String, Map<Type, String>> statistics = new HashMap<>();

	DateStatisticsHandler() {
	}

	DateStatisticsHandler(DateStatisticsHandler other) {
		// Only the outer map is new; the inner maps are shared. update never changes an inner map
		// but puts a fresh one, so the two instances still stay apart.
		statistics = new HashMap<>(other.statistics);
	}

	void update(ExampleSet exampleSet, Attribute attribute) {
		// Removed first, so a column that is no longer a date, or now has no values, leaves no
		// stale entry behind.
		statistics.remove(attribute.getName());
		if (!attribute.isDateTime()) {
			return;
		}
		// These sentinels stay crossed (from > until) when no value is present, which the check
		// below uses.
		long from = Long.MAX_VALUE;
		long until = Long.MIN_VALUE;
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!Double.isNaN(value)) {
				from = Math.min(from, (long) value);
				until = Math.max(until, (long) value);
			}
		}
		if (from > until) {
			return;
		}
		Duration duration = Duration.ofMillis(until - from);
		Map<Type, String> values = new EnumMap<>(Type.class);
		values.put(Type.FROM, Tools.formatDateTime(new Date(from)));
		values.put(Type.UNTIL, Tools.formatDateTime(new Date(until)));
		// For example, until - from = 90061000 ms gives "1 days 1 h 1 min 1 s".
		values.put(Type.DURATION, duration.toDays() + " days " + duration.toHoursPart() + " h " + duration.toMinutesPart()
				+ " min " + duration.toSecondsPart() + " s");
		statistics.put(attribute.getName(), values);
	}

	/** The attribute's statistics, or null for an attribute that is no date or has none. */
	public Map<Type, String> getStatistics(String attributeName) {
		return statistics.get(attributeName);
	}

	public Map<Type, String> getStatistics(Attribute attribute) {
		return getStatistics(attribute.getName());
	}
}
