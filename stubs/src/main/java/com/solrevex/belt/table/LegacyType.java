// Stand-in for the SolreVex Studio core: the example-set value type a column had before it became a table column.
package com.solrevex.belt.table;

import com.solrevex.belt.util.ColumnMetaData;

public enum LegacyType implements ColumnMetaData {
	NOMINAL, STRING, POLYNOMINAL, BINOMINAL, FILE_PATH, DATE, TIME;

	@Override
	public String type() {
		return "com.solrevex.belt.meta.column.legacy.type";
	}

	@Override
	public Uniqueness uniqueness() {
		return Uniqueness.COLUMN;
	}
}
