// Stand-in for the SolreVex Studio core: reads several columns row by row, numerically or as objects.
package com.solrevex.belt.reader;

import java.util.List;

import com.solrevex.belt.column.Column;

public final class MixedRowReader extends RowReader implements MixedRow {

	MixedRowReader(List<Column> columns) {
		super(columns);
	}

	@Override
	public Object getObject(int index) {
		return columns.get(index).getObject(position);
	}

	@Override
	public <T> T getObject(int index, Class<T> type) {
		return type.cast(getObject(index));
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("Row ").append(position).append(" (");
		for (int i = 0; i < width(); i++) {
			b.append(i > 0 ? ", " : "").append(columns.get(i).getObject(position));
		}
		return b.append(')').toString();
	}
}
