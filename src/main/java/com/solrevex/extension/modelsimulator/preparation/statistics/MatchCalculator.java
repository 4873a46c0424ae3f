package com.solrevex.extension.modelsimulator.preparation.statistics;

import com.solrevex.example.Attribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * How well two columns of two data sets match as join keys, between 0 and 1: nominal columns by the share of
 * values they have in common, numerical ones by the overlap of their ranges. Columns of different kinds, or
 * without statistics, do not match (NaN).
 */
public final class MatchCalculator {

	private MatchCalculator() {}

	public static double calculateMatch(Attribute first, Attribute second, PreparationStatistics firstStatistics,
			PreparationStatistics secondStatistics) {
		if (first.isNominal() && second.isNominal()) {
			Map<String, Integer> firstValues = firstStatistics.getNominalValueCountHandler().getValueCounts(first);
			Map<String, Integer> secondValues = secondStatistics.getNominalValueCountHandler().getValueCounts(second);
			if (firstValues == null || secondValues == null || firstValues.isEmpty() || secondValues.isEmpty()) {
				return Double.NaN;
			}
			Set<String> common = new HashSet<>(firstValues.keySet());
			common.retainAll(secondValues.keySet());
			return (double) common.size() / Math.min(firstValues.size(), secondValues.size());
		}
		if (first.isNumerical() && second.isNumerical()) {
			Map<NumericalStatisticsHandler.Type, Double> a = firstStatistics.getNumericalStatisticsHandler()
					.getStatistics(first);
			Map<NumericalStatisticsHandler.Type, Double> b = secondStatistics.getNumericalStatisticsHandler()
					.getStatistics(second);
			if (a == null || b == null) {
				return Double.NaN;
			}
			double low = Math.max(a.get(NumericalStatisticsHandler.Type.MIN), b.get(NumericalStatisticsHandler.Type.MIN));
			double high = Math.min(a.get(NumericalStatisticsHandler.Type.MAX), b.get(NumericalStatisticsHandler.Type.MAX));
			double span = Math.max(a.get(NumericalStatisticsHandler.Type.MAX), b.get(NumericalStatisticsHandler.Type.MAX))
					- Math.min(a.get(NumericalStatisticsHandler.Type.MIN), b.get(NumericalStatisticsHandler.Type.MIN));
			if (high < low) {
				return 0;
			}
			return span == 0 ? 1 : (high - low) / span;
		}
		return Double.NaN;
	}
}
