// Stand-in for the SolreVex Studio core: the aggregation functions by name (sum, average, median, minimum, maximum, count, mode, concatenation).
package com.solrevex.math.aggregation.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.MixedRow;
import com.solrevex.belt.reader.NumericRow;
import com.solrevex.math.aggregation.AggregationCollector;
import com.solrevex.math.aggregation.AggregationFunction;
import com.solrevex.math.aggregation.AggregationManager;

public enum AggregationManagers {
	INSTANCE;

	private final Map<String, Supplier<AggregationManager>> managers = new LinkedHashMap<>();

	AggregationManagers() {
		managers.put("sum", () -> new NumericManager("sum", false, values -> values.stream().mapToDouble(d -> d).sum()));
		managers.put("average", () -> new NumericManager("average", false,
				values -> values.stream().mapToDouble(d -> d).average().orElse(Double.NaN)));
		managers.put("median", () -> new NumericManager("median", false, AggregationManagers::median));
		managers.put("minimum", () -> new NumericManager("minimum", true,
				values -> values.stream().mapToDouble(d -> d).min().orElse(Double.NaN)));
		managers.put("maximum", () -> new NumericManager("maximum", true,
				values -> values.stream().mapToDouble(d -> d).max().orElse(Double.NaN)));
		managers.put("count", CountManager::new);
		managers.put("mode", ModeManager::new);
		managers.put("concatenation", ConcatenationManager::new);
	}

	/** The current functions by name. */
	public Map<String, Supplier<AggregationManager>> getAggregationManagers() {
		return Collections.unmodifiableMap(managers);
	}

	/** The functions of models trained with older versions; here the same functions. */
	public Map<String, Supplier<AggregationManager>> getLegacyAggregationManagers() {
		return Collections.unmodifiableMap(managers);
	}

	private static double median(List<Double> values) {
		if (values.isEmpty()) {
			return Double.NaN;
		}
		List<Double> sorted = new ArrayList<>(values);
		Collections.sort(sorted);
		int n = sorted.size();
		return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
	}

	/** Common part: the column, its index in the rows and the name. */
	private abstract static class BaseManager implements AggregationManager {

		private final String name;
		Column column;
		int index;

		BaseManager(String name) {
			this.name = name;
		}

		@Override
		public void initialize(Column column, int index) {
			this.column = column;
			this.index = index;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public String getAggregationName() {
			return name;
		}
	}

	/** Collects the non-missing values of a group (numbers or objects). */
	private static final class ValuesFunction implements AggregationFunction {

		private final int index;
		private final boolean objects;
		final List<Object> values = new ArrayList<>();

		ValuesFunction(int index, boolean objects) {
			this.index = index;
			this.objects = objects;
		}

		@Override
		public void accept(NumericRow row) {
			double value = row.get(index);
			if (!Double.isNaN(value)) {
				values.add(value);
			}
		}

		@Override
		public void accept(MixedRow row) {
			Object value = objects ? row.getObject(index) : (Object) row.getNumeric(index);
			if (value != null && !(value instanceof Double && ((Double) value).isNaN())) {
				values.add(value);
			}
		}

		@Override
		public void merge(AggregationFunction other) {
			values.addAll(((ValuesFunction) other).values);
		}
	}

	/** Numeric functions over the non-missing values; min and max keep an integer column's type. */
	private static final class NumericManager extends BaseManager {

		private final boolean keepType;
		private final java.util.function.ToDoubleFunction<List<Double>> function;

		NumericManager(String name, boolean keepType, java.util.function.ToDoubleFunction<List<Double>> function) {
			super(name);
			this.keepType = keepType;
			this.function = function;
		}

		@Override
		public ColumnType<?> checkColumnType(ColumnType<?> type) {
			if (type.category() != Column.Category.NUMERIC) {
				return null;
			}
			return keepType ? type : ColumnType.REAL;
		}

		@Override
		public AggregationFunction newFunction() {
			return new ValuesFunction(index, false);
		}

		@Override
		public AggregationCollector getCollector(int size) {
			ColumnType<?> type = checkColumnType(column.type());
			return new NumericCollector(size, type == ColumnType.INTEGER_53_BIT, f -> {
				List<Double> values = new ArrayList<>();
				((ValuesFunction) f).values.forEach(v -> values.add((Double) v));
				return values.isEmpty() ? Double.NaN : function.applyAsDouble(values);
			});
		}
	}

	/** The number of non-missing values. */
	private static final class CountManager extends BaseManager {

		CountManager() {
			super("count");
		}

		@Override
		public ColumnType<?> checkColumnType(ColumnType<?> type) {
			return ColumnType.INTEGER_53_BIT;
		}

		@Override
		public AggregationFunction newFunction() {
			return new ValuesFunction(index, column.type().category() != Column.Category.NUMERIC);
		}

		@Override
		public AggregationCollector getCollector(int size) {
			return new NumericCollector(size, true, f -> ((ValuesFunction) f).values.size());
		}
	}

	/** The most frequent value (the first seen of equally frequent ones). */
	private static final class ModeManager extends BaseManager {

		ModeManager() {
			super("mode");
		}

		@Override
		public ColumnType<?> checkColumnType(ColumnType<?> type) {
			return type.category() == Column.Category.NUMERIC || type.id() == Column.TypeId.NOMINAL ? type : null;
		}

		@Override
		public AggregationFunction newFunction() {
			return new ValuesFunction(index, column.type().category() != Column.Category.NUMERIC);
		}

		@Override
		public AggregationCollector getCollector(int size) {
			if (column.type().category() == Column.Category.NUMERIC) {
				return new NumericCollector(size, column.type() == ColumnType.INTEGER_53_BIT, f -> {
					Object mode = mode(((ValuesFunction) f).values);
					return mode == null ? Double.NaN : (Double) mode;
				});
			}
			return new NominalCollector(size, f -> (String) mode(((ValuesFunction) f).values));
		}

		private static Object mode(List<Object> values) {
			Map<Object, Integer> counts = new HashMap<>();
			Object best = null;
			int bestCount = 0;
			for (Object value : values) {
				int count = counts.merge(value, 1, Integer::sum);
				if (count > bestCount) {
					best = value;
					bestCount = count;
				}
			}
			return best;
		}
	}

	/** The values joined by "|", in row order. */
	private static final class ConcatenationManager extends BaseManager {

		ConcatenationManager() {
			super("concatenation");
		}

		@Override
		public ColumnType<?> checkColumnType(ColumnType<?> type) {
			return type.id() == Column.TypeId.NOMINAL || type.id() == Column.TypeId.TEXT ? ColumnType.NOMINAL : null;
		}

		@Override
		public AggregationFunction newFunction() {
			return new ValuesFunction(index, true);
		}

		@Override
		public AggregationCollector getCollector(int size) {
			return new NominalCollector(size, f -> {
				List<Object> values = ((ValuesFunction) f).values;
				if (values.isEmpty()) {
					return null;
				}
				StringBuilder b = new StringBuilder();
				for (Object value : values) {
					b.append(b.length() > 0 ? "|" : "").append(value);
				}
				return b.toString();
			});
		}
	}

	private static final class NumericCollector implements AggregationCollector {

		private final NumericBuffer buffer;
		private final java.util.function.ToDoubleFunction<AggregationFunction> result;

		NumericCollector(int size, boolean integer, java.util.function.ToDoubleFunction<AggregationFunction> result) {
			this.buffer = integer ? Buffers.integer53BitBuffer(size, true) : Buffers.realBuffer(size, true);
			this.result = result;
			for (int i = 0; i < size; i++) {
				buffer.set(i, Double.NaN);
			}
		}

		@Override
		public void set(int index, AggregationFunction function) {
			buffer.set(index, result.applyAsDouble(function));
		}

		@Override
		public Column getResult(Context context) {
			return buffer.toColumn();
		}
	}

	private static final class NominalCollector implements AggregationCollector {

		private final NominalBuffer buffer;
		private final java.util.function.Function<AggregationFunction, String> result;

		NominalCollector(int size, java.util.function.Function<AggregationFunction, String> result) {
			this.buffer = Buffers.nominalBuffer(size);
			this.result = result;
		}

		@Override
		public void set(int index, AggregationFunction function) {
			buffer.set(index, result.apply(function));
		}

		@Override
		public Column getResult(Context context) {
			return buffer.toColumn();
		}
	}
}
