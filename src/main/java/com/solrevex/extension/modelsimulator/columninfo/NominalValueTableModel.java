/*
 * Holds the rows of a three-column table of value, count and share, filled one row at a time with
 * addCountEntry and shown in the order they were added under localized headers.
 */
package com.solrevex.extension.modelsimulator.columninfo;

import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The values of a nominal column with their counts and shares, one row per value.
 */
class NominalValueTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final List<Object[]> rows;

	NominalValueTableModel(int numberOfValues) {
		// numberOfValues only presizes the list; adding more rows than that still works.
		rows = new ArrayList<>(numberOfValues);
	}

	void addCountEntry(String value, int count, double share) {
		rows.add(new Object[] { value, count, share });
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return 3;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return I18N.getGUILabel("model_explorer.columninfo.nominal_value.label");
			case 1:
				return I18N.getGUILabel("model_explorer.columninfo.count.label");
			default:
				return I18N.getGUILabel("model_explorer.columninfo.share.label");
		}
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The classes match the order of the array built by addCountEntry, so the table can sort
		// and render counts and shares as numbers.
		return column == 0 ? String.class : column == 1 ? Integer.class : Double.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// A row index past the added rows, or a column outside 0 to 2, throws from the list or the
		// array.
		return rows.get(row)[column];
	}
}
