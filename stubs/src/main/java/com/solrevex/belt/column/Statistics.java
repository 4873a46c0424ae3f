// Stand-in for the SolreVex Studio core: summary statistics of a belt column.
package com.solrevex.belt.column;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import com.solrevex.belt.execution.Context;

public final class Statistics {

	public enum Statistic {
		COUNT, MIN, MAX, MEAN, VAR, SD, MODE, LEAST, P25, P75, INDEX_COUNTS
	}

	/** The number of rows per category index of a categorical column. */
	public static final class CategoricalIndexCounts {

		private final int[] counts;

		CategoricalIndexCounts(int[] counts) {
			this.counts = counts;
		}

		public int countForIndex(int index) {
			return index >= 0 && index < counts.length ? counts[index] : 0;
		}
	}

	public static final class Result {

		private final double numeric;
		private final int categorical;
		private final Object object;

		/** A numerical result (of statistics computed elsewhere, e.g. the advanced ones). */
		public Result(double numeric) {
			this(numeric, 0, null);
		}

		Result(double numeric, int categorical) {
			this(numeric, categorical, null);
		}

		Result(double numeric, int categorical, Object object) {
			this.numeric = numeric;
			this.categorical = categorical;
			this.object = object;
		}

		/** The object result (the index counts of INDEX_COUNTS). */
		public <T> T getObject(Class<T> type) {
			return type.cast(object);
		}

		public double getNumeric() {
			return numeric;
		}

		/** The category index of a MODE or LEAST result, 0 when there is none. */
		public int getCategorical() {
			return categorical;
		}
	}

	private Statistics() {
	}

	public static Result compute(Column column, Statistic statistic, Context context) {
		boolean categorical = column.type().category() == Column.Category.CATEGORICAL;
		if (statistic == Statistic.P25 || statistic == Statistic.P75) {
			double[] sorted = new double[column.size()];
			int n = 0;
			for (int i = 0; i < column.size(); i++) {
				if (!Double.isNaN(column.getNumeric(i))) {
					sorted[n++] = column.getNumeric(i);
				}
			}
			if (n == 0) {
				return new Result(Double.NaN, 0);
			}
			sorted = java.util.Arrays.copyOf(sorted, n);
			java.util.Arrays.sort(sorted);
			double position = (statistic == Statistic.P25 ? 0.25 : 0.75) * (n - 1);
			int lower = (int) Math.floor(position);
			int upper = Math.min(lower + 1, n - 1);
			return new Result(sorted[lower] + (position - lower) * (sorted[upper] - sorted[lower]), 0);
		}
		if (statistic == Statistic.INDEX_COUNTS) {
			int[] counts = new int[column.getDictionary().maximalIndex() + 1];
			for (int i = 0; i < column.size(); i++) {
				counts[((CategoricalColumn) column).getIndex(i)]++;
			}
			return new Result(Double.NaN, 0, new CategoricalIndexCounts(counts));
		}
		if (statistic == Statistic.MODE || statistic == Statistic.LEAST) {
			if (!categorical) {
				throw new UnsupportedOperationException(statistic + " needs a categorical column");
			}
			int[] counts = new int[column.getDictionary().maximalIndex() + 1];
			for (int i = 0; i < column.size(); i++) {
				counts[((CategoricalColumn) column).getIndex(i)]++;
			}
			int best = 0;
			for (int i = 1; i < counts.length; i++) {
				if (counts[i] > 0 && (best == 0 || (statistic == Statistic.MODE ? counts[i] > counts[best] : counts[i] < counts[best]))) {
					best = i;
				}
			}
			return new Result(best == 0 ? Double.NaN : counts[best], best);
		}
		long n = 0;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		double mean = 0;
		double m2 = 0;
		for (int i = 0; i < column.size(); i++) {
			double v = categorical ? (column.getObject(i) == null ? Double.NaN : 0) : column.getNumeric(i);
			if (column.type().category() == Column.Category.OBJECT) {
				v = column.getObject(i) == null ? Double.NaN : 0;
			}
			if (Double.isNaN(v)) {
				continue;
			}
			n++;
			min = Math.min(min, v);
			max = Math.max(max, v);
			double delta = v - mean;
			mean += delta / n;
			m2 += delta * (v - mean);
		}
		switch (statistic) {
			case COUNT:
				return new Result(n, 0);
			case MIN:
				return new Result(n == 0 ? Double.NaN : min, 0);
			case MAX:
				return new Result(n == 0 ? Double.NaN : max, 0);
			case MEAN:
				return new Result(n == 0 ? Double.NaN : mean, 0);
			case VAR:
				return new Result(n < 2 ? Double.NaN : m2 / (n - 1), 0);
			default:
				return new Result(n < 2 ? Double.NaN : Math.sqrt(m2 / (n - 1)), 0);
		}
	}

	public static Map<Statistic, Result> compute(Column column, Set<Statistic> statistics, Context context) {
		Map<Statistic, Result> results = new EnumMap<>(Statistic.class);
		for (Statistic s : statistics) {
			results.put(s, compute(column, s, context));
		}
		return results;
	}
}
