package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.columninfo.ColumnAttributeNameProvider;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;

import javax.swing.ListModel;

/**
 * The column names of a list of columns, in the order it shows them, for the column info dialog to step through.
 */
public class ListModelAttributeNameProvider implements ColumnAttributeNameProvider {

	private final ListModel<SelectedColumn> model;

	public ListModelAttributeNameProvider(ListModel<SelectedColumn> model) {
		this.model = model;
	}

	@Override
	public String getAttributeName(int index) {
		return model.getElementAt(index).getAttributeName();
	}

	@Override
	public int getNumberOfAttributes() {
		return model.getSize();
	}
}
