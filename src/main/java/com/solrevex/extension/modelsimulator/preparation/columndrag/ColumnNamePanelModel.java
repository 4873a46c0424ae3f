package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractListModel;

/**
 * The columns of a data set as a list, filtered by a part of their names (ignoring case) and, where wanted, sorted
 * by name.
 */
public class ColumnNamePanelModel extends AbstractListModel<SelectedColumn> {

	private static final long serialVersionUID = 1L;

	private final List<SelectedColumn> allColumns;
	private List<SelectedColumn> shownColumns;

	public ColumnNamePanelModel(List<SelectedColumn> columns) {
		this.allColumns = new ArrayList<>(columns);
		this.shownColumns = new ArrayList<>(columns);
	}

	/** Shows the columns whose name holds the filter text (all where it is empty), sorted by name where wanted. */
	public void applyFilter(String filter, boolean sorted) {
		String part = filter == null ? "" : filter.trim().toLowerCase(Locale.ENGLISH);
		List<SelectedColumn> shown = new ArrayList<>();
		for (SelectedColumn column : allColumns) {
			if (column.getAttributeName().toLowerCase(Locale.ENGLISH).contains(part)) {
				shown.add(column);
			}
		}
		if (sorted) {
			shown.sort((a, b) -> a.getAttributeName().compareToIgnoreCase(b.getAttributeName()));
		}
		int oldSize = shownColumns.size();
		shownColumns = shown;
		fireContentsChanged(this, 0, Math.max(oldSize, shown.size()));
	}

	public int getTotalNumberOfColumns() {
		return allColumns.size();
	}

	@Override
	public int getSize() {
		return shownColumns.size();
	}

	@Override
	public SelectedColumn getElementAt(int index) {
		return shownColumns.get(index);
	}
}
