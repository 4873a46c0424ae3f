// Stand-in for the SolreVex Studio core: maps or reduces the values of one column.
package com.solrevex.belt.transform;

import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.column.type.TextList;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.ExecutionAbortedException;
import com.solrevex.belt.execution.Workload;

public final class Transformer {

	private final Column column;

	public Transformer(Column column) {
		this.column = column;
	}

	public Transformer workload(Workload workload) {
		return this;
	}

	/** Maps the numeric values (NaN = missing) to a real buffer. */
	public NumericBuffer applyNumericToReal(DoubleUnaryOperator operator, Context context) {
		numericReadable();
		NumericBuffer buffer = Buffers.realBuffer(column.size(), false);
		for (int i = 0; i < column.size(); i++) {
			check(context);
			buffer.set(i, operator.applyAsDouble(column.getNumeric(i)));
		}
		return buffer;
	}

	public <T> NominalBuffer applyObjectToNominal(Class<T> type, Function<T, String> operator, Context context) {
		NominalBuffer buffer = Buffers.nominalBuffer(column.size());
		for (int i = 0; i < column.size(); i++) {
			check(context);
			buffer.set(i, operator.apply(object(type, i)));
		}
		return buffer;
	}

	public <T> ObjectBuffer<String> applyObjectToText(Class<T> type, Function<T, String> operator, Context context) {
		ObjectBuffer<String> buffer = Buffers.textBuffer(column.size());
		for (int i = 0; i < column.size(); i++) {
			check(context);
			buffer.set(i, operator.apply(object(type, i)));
		}
		return buffer;
	}

	/** Folds the numeric values, starting from identity. */
	public double reduceNumeric(double identity, DoubleBinaryOperator reducer, Context context) {
		numericReadable();
		double result = identity;
		for (int i = 0; i < column.size(); i++) {
			check(context);
			result = reducer.applyAsDouble(result, column.getNumeric(i));
		}
		return result;
	}

	private <T> T object(Class<T> type, int row) {
		if (!column.type().hasCapability(Column.Capability.OBJECT_READABLE)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not object-readable");
		}
		return type.cast(column.getObject(row));
	}

	private void numericReadable() {
		if (!column.type().hasCapability(Column.Capability.NUMERIC_READABLE)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not numeric-readable");
		}
	}

	static void check(Context context) {
		if (context != null && !context.isActive()) {
			throw new ExecutionAbortedException("Execution aborted");
		}
	}

	public <T> ObjectBuffer<TextList> applyObjectToTextlist(Class<T> type, Function<T, TextList> operator, Context context) {
		ObjectBuffer<TextList> buffer = Buffers.textlistBuffer(column.size());
		for (int i = 0; i < column.size(); i++) {
			check(context);
			buffer.set(i, operator.apply(object(type, i)));
		}
		return buffer;
	}

	public <T> ObjectBuffer<TextSet> applyObjectToTextset(Class<T> type, Function<T, TextSet> operator, Context context) {
		ObjectBuffer<TextSet> buffer = Buffers.textsetBuffer(column.size());
		for (int i = 0; i < column.size(); i++) {
			check(context);
			buffer.set(i, operator.apply(object(type, i)));
		}
		return buffer;
	}
}
