/*
 * Shows an LDA model as a table view labelled Topic Diagnostics, using the table the model builds
 * itself.
 */
package com.solrevex.extension.renderer;

import com.solrevex.datatable.DataTable;
import com.solrevex.extension.operator.text_processing.modelling.mallet.LDAModel;
import com.solrevex.gui.renderer.AbstractDataTableTableRenderer;
import com.solrevex.operator.IOContainer;

/**
 * Minimal wrapper around the DataTable returned by the LDA Model's createDataTable() method
 */
public class LDAModelTableRenderer extends AbstractDataTableTableRenderer {

	@Override
	public DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering) {
		// The cast throws ClassCastException for any object that is not an LDAModel; ioContainer
		// and isRendering go unused.
		LDAModel model = (LDAModel) renderable;
		return model.createDataTable();
	}

	@Override
	public String getName() {
		return "Topic Diagnostics";
	}

}
