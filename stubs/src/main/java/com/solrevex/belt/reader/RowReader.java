// Stand-in for the SolreVex Studio core: common part of the row readers moving over several columns together.
package com.solrevex.belt.reader;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;

abstract class RowReader {

	final List<Column> columns;
	final int height;
	int position = -1;

	RowReader(List<Column> columns) {
		this.columns = new ArrayList<>(columns);
		this.height = columns.isEmpty() ? 0 : columns.get(0).size();
	}

	public void move() {
		position++;
	}

	public boolean hasRemaining() {
		return position < height - 1;
	}

	public int remaining() {
		return height - 1 - position;
	}

	public int width() {
		return columns.size();
	}

	/** The current row, -1 before the first move. */
	public int position() {
		return position;
	}

	/** The next move lands on row position + 1. */
	public void setPosition(int position) {
		this.position = position;
	}

	public double getNumeric(int index) {
		return columns.get(index).getNumeric(position);
	}

	public int getIndex(int index) {
		Column column = columns.get(index);
		return column instanceof CategoricalColumn ? ((CategoricalColumn) column).getIndex(position) : 0;
	}
}
