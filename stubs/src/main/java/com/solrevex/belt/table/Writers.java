// Stand-in for the SolreVex Studio core: factory of row writers that create new tables.
package com.solrevex.belt.table;

import java.util.List;

import com.solrevex.belt.column.Column;

public final class Writers {

	private Writers() {
	}

	public static MixedRowWriter mixedRowWriter(List<String> labels, List<Column.TypeId> types, boolean initialize) {
		return new MixedRowWriter(labels, types);
	}

	public static MixedRowWriter mixedRowWriter(List<String> labels, List<Column.TypeId> types, int expectedRows,
			boolean initialize) {
		return new MixedRowWriter(labels, types);
	}

	public static NumericRowWriter realRowWriter(List<String> labels, boolean initialize) {
		return new NumericRowWriter(labels);
	}

	public static NumericRowWriter realRowWriter(List<String> labels, int expectedRows, boolean initialize) {
		return new NumericRowWriter(labels);
	}
}
