// Stand-in for the SolreVex Studio core: a writable buffer of real or 53 bit integer values that becomes a column.
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.NumericColumn;

public class NumericBuffer {

	private final ColumnType<Void> type;
	private final double[] data;

	NumericBuffer(ColumnType<Void> type, double[] data) {
		this.type = type;
		this.data = data;
	}

	public double get(int index) {
		return data[index];
	}

	/** Sets a value; an integer buffer rounds it. NaN is missing. */
	public void set(int index, double value) {
		data[index] = type == ColumnType.INTEGER_53_BIT && !Double.isNaN(value) && !Double.isInfinite(value)
				? Math.round(value) : value;
	}

	public int size() {
		return data.length;
	}

	public ColumnType<Void> type() {
		return type;
	}

	public Column toColumn() {
		return new NumericColumn(type, data.clone());
	}

	@Override
	public String toString() {
		return type + " Buffer (" + data.length + ")";
	}
}
