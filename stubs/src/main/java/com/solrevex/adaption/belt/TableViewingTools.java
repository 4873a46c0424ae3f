// Stand-in for the SolreVex Studio core: example set views of belt tables.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.BeltConverter;
import com.solrevex.example.ExampleSet;

public final class TableViewingTools {

	private TableViewingTools() {}

	/** The table as an example set (a copy here). */
	public static ExampleSet getView(IOTable table) {
		return BeltConverter.convertSequentially(table);
	}
}
