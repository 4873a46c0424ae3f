// Stand-in for the SolreVex Studio core: factory of table builders.
package com.solrevex.belt.table;

public final class Builders {

	private Builders() {
	}

	/** A builder for a new table with the given number of rows and no columns. */
	public static TableBuilder newTableBuilder(int rows) {
		return new TableBuilder(rows);
	}

	/** A builder starting from the columns and metadata of the table. */
	public static TableBuilder newTableBuilder(Table table) {
		return new TableBuilder(table);
	}
}
