// Stand-in for the SolreVex Studio core: example set views of belt tables.
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.BeltConverter;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

public final class TableViewingTools {

	private TableViewingTools() {}

	/** The table as an example set (a copy here). */
	public static ExampleSet getView(IOTable table) {
		return BeltConverter.convertSequentially(table);
	}

	/** The class name the object is reported under: a belt table as an example set, else its own class. */
	public static String replaceTableClassName(IOObject object) {
		return (object instanceof IOTable ? ExampleSet.class : object.getClass()).getName();
	}

	/** Whether the example set is only a view of a belt table; the stand-in's views are full example sets. */
	public static boolean isViewWrapper(ExampleSet exampleSet) {
		return false;
	}
}
