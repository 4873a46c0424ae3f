// Stand-in for the SolreVex Studio core: factory of column buffers; numeric buffers start as NaN, others as missing.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.column.type.TextList;
import java.util.Arrays;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;

public final class Buffers {

	private Buffers() {
	}

	public static NumericBuffer realBuffer(int length) {
		return realBuffer(length, true);
	}

	/** Without initialization the values are 0 until set. */
	public static NumericBuffer realBuffer(int length, boolean initialize) {
		double[] data = new double[length];
		if (initialize) {
			Arrays.fill(data, Double.NaN);
		}
		return new NumericBuffer(ColumnType.REAL, data);
	}

	/** A real buffer holding the numeric values of a numeric-readable column. */
	public static NumericBuffer realBuffer(Column column) {
		return new NumericBuffer(ColumnType.REAL, numbers(column));
	}

	public static NumericBuffer integer53BitBuffer(int length) {
		return integer53BitBuffer(length, true);
	}

	public static NumericBuffer integer53BitBuffer(int length, boolean initialize) {
		double[] data = new double[length];
		if (initialize) {
			Arrays.fill(data, Double.NaN);
		}
		return new NumericBuffer(ColumnType.INTEGER_53_BIT, data);
	}

	public static NumericBuffer integer53BitBuffer(Column column) {
		NumericBuffer buffer = integer53BitBuffer(column.size(), false);
		double[] data = numbers(column);
		for (int i = 0; i < data.length; i++) {
			buffer.set(i, data[i]);
		}
		return buffer;
	}

	public static NominalBuffer nominalBuffer(int length) {
		return new NominalBuffer(length, Integer.MAX_VALUE - 1);
	}

	public static NominalBuffer nominalBuffer(int length, int maxCategories) {
		return new NominalBuffer(length, maxCategories);
	}

	/** A nominal buffer holding the values of a nominal (or text) column. */
	public static NominalBuffer nominalBuffer(Column column) {
		if (column.type().category() == Column.Category.NUMERIC) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not nominal");
		}
		NominalBuffer buffer = nominalBuffer(column.size());
		for (int i = 0; i < column.size(); i++) {
			Object value = column.getObject(i);
			buffer.set(i, value == null ? null : value.toString());
		}
		return buffer;
	}

	public static DateTimeBuffer dateTimeBuffer(int length, boolean subSecondPrecision) {
		return new DateTimeBuffer(length, subSecondPrecision);
	}

	/**
	 * In this stub the initialize flag is ignored, so this gives the same buffer as the
	 * two-argument overload.
	 */
	public static DateTimeBuffer dateTimeBuffer(int length, boolean subSecondPrecision, boolean initialize) {
		return new DateTimeBuffer(length, subSecondPrecision);
	}

	public static TimeBuffer timeBuffer(int length) {
		return new TimeBuffer(length);
	}

	/**
	 * In this stub the initialize flag is ignored, so this gives the same buffer as
	 * timeBuffer(length).
	 */
	public static TimeBuffer timeBuffer(int length, boolean initialize) {
		return new TimeBuffer(length);
	}

	public static ObjectBuffer<String> textBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXT, length);
	}

	private static double[] numbers(Column column) {
		if (!column.type().hasCapability(Column.Capability.NUMERIC_READABLE)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not numeric-readable");
		}
		double[] data = new double[column.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = column.getNumeric(i);
		}
		return data;
	}

	public static ObjectBuffer<TextList> textlistBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXTLIST, length);
	}

	public static ObjectBuffer<TextSet> textsetBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXTSET, length);
	}
}
