// Stand-in for the SolreVex Studio core: maps or reduces the rows of several columns.
package com.solrevex.belt.transform;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.Workload;
import com.solrevex.belt.reader.MixedRow;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.NumericRow;
import com.solrevex.belt.reader.NumericRowReader;
import com.solrevex.belt.reader.Readers;

public final class RowTransformer {

	private final List<Column> columns;
	private final int height;

	public RowTransformer(List<Column> columns) {
		this(columns, columns.isEmpty() ? 0 : columns.get(0).size());
	}

	public RowTransformer(List<Column> columns, int height) {
		this.columns = columns;
		this.height = height;
	}

	public RowTransformer workload(Workload workload) {
		return this;
	}

	public NumericBuffer applyNumericToReal(ToDoubleFunction<NumericRow> operator, Context context) {
		NumericBuffer buffer = Buffers.realBuffer(height, false);
		NumericRowReader reader = Readers.numericRowReader(columns);
		for (int i = 0; i < height; i++) {
			Transformer.check(context);
			reader.move();
			buffer.set(i, operator.applyAsDouble(reader));
		}
		return buffer;
	}

	/** Collects the numeric rows into a container made by the supplier (combiner used for parallel parts). */
	public <T> T reduceNumeric(Supplier<T> supplier, BiConsumer<T, NumericRow> reducer, BiConsumer<T, T> combiner, Context context) {
		T container = supplier.get();
		NumericRowReader reader = Readers.numericRowReader(columns);
		for (int i = 0; i < height; i++) {
			Transformer.check(context);
			reader.move();
			reducer.accept(container, reader);
		}
		return container;
	}
}
