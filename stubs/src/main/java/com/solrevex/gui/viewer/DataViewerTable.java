// Stand-in for the SolreVex Studio core: the data table of an example set.
package com.solrevex.gui.viewer;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.tools.ExtendedJTable;

public class DataViewerTable extends ExtendedJTable {

	private static final long serialVersionUID = 1L;

	public DataViewerTable() {
		super(true, true, false);
	}

	public void setExampleSet(ExampleSet exampleSet) {
		setModel(new DataViewerTableModel(exampleSet));
	}
}
