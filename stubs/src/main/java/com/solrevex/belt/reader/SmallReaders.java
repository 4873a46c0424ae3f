// Stand-in for the SolreVex Studio core: readers for reading only a few rows.
package com.solrevex.belt.reader;

import com.solrevex.belt.table.Table;

public final class SmallReaders {

	private SmallReaders() {
	}

	public static MixedRowReader unbufferedMixedRowReader(Table table) {
		return new MixedRowReader(table.columnList());
	}
}
