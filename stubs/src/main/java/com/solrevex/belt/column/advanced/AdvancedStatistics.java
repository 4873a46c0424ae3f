// Stand-in for the SolreVex Studio core: the data quality statistics of a column: the absolute correlation with the label (category indices
// for nominal columns), ID-ness (distinct / present values), stability (share of the most frequent value), the share
// of missing values, and text-ness (share of distinct nominal values that hold white space).
package com.solrevex.belt.column.advanced;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Statistics;
import com.solrevex.belt.execution.Context;

public final class AdvancedStatistics {

	public enum AdvancedStatistic {
		CORRELATION, ID_NESS, STABILITY, MISSING, TEXT_NESS
	}

	private AdvancedStatistics() {}

	public static boolean supported(Column column, Column label, AdvancedStatistic statistic) {
		return switch (statistic) {
			case CORRELATION -> label != null && readable(column) && readable(label);
			case TEXT_NESS -> column.type().category() == Column.Category.CATEGORICAL;
			default -> true;
		};
	}

	public static Map<AdvancedStatistic, Statistics.Result> compute(Column column, Column label,
			Set<AdvancedStatistic> statistics, Context context) {
		Map<AdvancedStatistic, Statistics.Result> results = new EnumMap<>(AdvancedStatistic.class);
		int present = 0;
		Map<String, Integer> counts = new HashMap<>();
		for (int i = 0; i < column.size(); i++) {
			String value = value(column, i);
			if (value != null) {
				present++;
				counts.merge(value, 1, Integer::sum);
			}
		}
		for (AdvancedStatistic statistic : statistics) {
			double result = switch (statistic) {
				case CORRELATION -> correlation(column, label);
				case ID_NESS -> present == 0 ? 0 : (double) counts.size() / present;
				case STABILITY -> present == 0 ? 0
						: (double) counts.values().stream().mapToInt(Integer::intValue).max().orElse(0) / present;
				case MISSING -> column.size() == 0 ? 0 : (double) (column.size() - present) / column.size();
				case TEXT_NESS -> counts.isEmpty() ? 0
						: (double) counts.keySet().stream().filter(v -> v.matches(".*\\s.*")).count() / counts.size();
			};
			results.put(statistic, new Statistics.Result(result));
		}
		return results;
	}

	private static boolean readable(Column column) {
		return column.type().category() != Column.Category.OBJECT;
	}

	private static String value(Column column, int row) {
		if (column.type().category() == Column.Category.NUMERIC) {
			double v = column.getNumeric(row);
			return Double.isNaN(v) ? null : String.valueOf(v);
		}
		Object v = column.getObject(row);
		return v == null ? null : v.toString();
	}

	/** A column's values as numbers: numerical values, else the index of the value in order of appearance. */
	private static double[] numbers(Column column) {
		double[] numbers = new double[column.size()];
		Map<String, Integer> indices = new HashMap<>();
		for (int i = 0; i < numbers.length; i++) {
			if (column.type().category() == Column.Category.NUMERIC) {
				numbers[i] = column.getNumeric(i);
			} else {
				String v = value(column, i);
				numbers[i] = v == null ? Double.NaN : indices.computeIfAbsent(v, k -> indices.size());
			}
		}
		return numbers;
	}

	private static double correlation(Column column, Column label) {
		double r = com.solrevex.operator.visualization.dependencies.CorrelationMatrixOperator.correlation(numbers(column), numbers(label));
		return Double.isFinite(r) ? Math.abs(r) : 0;
	}
}
