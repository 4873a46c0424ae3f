package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.viewer.DataViewerTableModel;

/**
 * The rows of an example set as a table model: the special columns first, then the regular ones.
 */
public class SimpleExampleSetTableModel extends DataViewerTableModel {

	private static final long serialVersionUID = 1L;

	public SimpleExampleSetTableModel(ExampleSet exampleSet) {
		super(exampleSet);
	}
}
