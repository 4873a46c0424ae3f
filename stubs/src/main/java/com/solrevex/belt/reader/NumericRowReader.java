// Stand-in for the SolreVex Studio core: reads several numeric-readable columns row by row.
package com.solrevex.belt.reader;

import java.util.List;

import com.solrevex.belt.column.Column;

public final class NumericRowReader extends RowReader implements NumericRow {

	NumericRowReader(List<Column> columns) {
		super(columns);
		for (Column column : columns) {
			if (!column.type().hasCapability(Column.Capability.NUMERIC_READABLE)) {
				throw new UnsupportedOperationException("Column of type " + column.type() + " is not numeric-readable");
			}
		}
	}

	@Override
	public double get(int index) {
		return getNumeric(index);
	}
}
