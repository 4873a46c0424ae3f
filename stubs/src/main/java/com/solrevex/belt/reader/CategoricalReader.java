// Stand-in for the SolreVex Studio core: reads the category indices of a nominal column (0 = missing).
package com.solrevex.belt.reader;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;

public final class CategoricalReader {

	public static final int MISSING_CATEGORY = 0;

	private final CategoricalColumn column;
	private int position = -1;

	CategoricalReader(Column column) {
		if (!(column instanceof CategoricalColumn)) {
			throw new UnsupportedOperationException("Column of type " + column.type() + " is not categorical");
		}
		this.column = (CategoricalColumn) column;
	}

	public int read() {
		return column.getIndex(++position);
	}

	public boolean hasRemaining() {
		return position < column.size() - 1;
	}

	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
