// Stand-in for the SolreVex Studio core: an example set view of a belt table (a copy here).
package com.solrevex.belt.table;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.ExampleSet;

public enum TableViewCreator {
	INSTANCE;

	public ExampleSet convertOnWriteView(IOTable table, boolean throwOnUnsupported) {
		return BeltConverter.convertSequentially(table);
	}
}
