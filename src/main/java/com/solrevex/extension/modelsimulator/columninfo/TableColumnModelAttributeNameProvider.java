package com.solrevex.extension.modelsimulator.columninfo;

import javax.swing.table.TableColumnModel;

/**
 * The column names of a table in their shown order, from the headers of its column model.
 */
public class TableColumnModelAttributeNameProvider implements ColumnAttributeNameProvider {

	private final TableColumnModel columnModel;

	public TableColumnModelAttributeNameProvider(TableColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	@Override
	public String getAttributeName(int index) {
		return String.valueOf(columnModel.getColumn(index).getHeaderValue());
	}

	@Override
	public int getNumberOfAttributes() {
		return columnModel.getColumnCount();
	}
}
