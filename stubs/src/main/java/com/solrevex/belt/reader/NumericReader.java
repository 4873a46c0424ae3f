// Stand-in for the SolreVex Studio core: reads the numeric values of a column row by row (NaN = missing).
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

public final class NumericReader {

	private final Column column;
	private int position = -1;

	NumericReader(Column column) {
		if (!column.type().hasCapability(Column.Capability.NUMERIC_READABLE)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not numeric-readable");
		}
		this.column = column;
	}

	/** The value of the next row. */
	public double read() {
		return column.getNumeric(++position);
	}

	public boolean hasRemaining() {
		return position < column.size() - 1;
	}

	public int remaining() {
		return column.size() - 1 - position;
	}

	/** The row last read, -1 before the first read. */
	public int position() {
		return position;
	}

	/** The next read returns row position + 1. */
	public void setPosition(int position) {
		this.position = position;
	}
}
