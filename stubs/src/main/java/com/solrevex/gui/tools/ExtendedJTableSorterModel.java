// Stand-in for the SolreVex Studio core: the table model that sorts the rows of another by one column.
package com.solrevex.gui.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class ExtendedJTableSorterModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	public static final int DESCENDING = -1;
	public static final int NOT_SORTED = 0;
	public static final int ASCENDING = 1;

	private final TableModel model;
	private int sortColumn = -1;
	private int status = NOT_SORTED;
	private List<Integer> rows;

	public ExtendedJTableSorterModel(TableModel model) {
		this.model = model;
		model.addTableModelListener(e -> {
			sort();
			fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
		});
	}

	private final java.util.Map<Class<?>, Comparator<?>> comparators = new java.util.HashMap<>();

	/** How values of the class are compared when sorting. */
	public <T> void setColumnComparator(Class<T> type, Comparator<T> comparator) {
		comparators.put(type, comparator);
	}

	public TableModel getTableModel() {
		return model;
	}

	public boolean isSorting() {
		return status != NOT_SORTED;
	}

	public int getSortingStatus(int column) {
		return column == sortColumn ? status : NOT_SORTED;
	}

	public void setSortingStatus(int column, int status) {
		this.sortColumn = column;
		this.status = status;
		sort();
		fireTableDataChanged();
	}

	public void cancelSorting() {
		setSortingStatus(-1, NOT_SORTED);
	}

	/** The row of the underlying model shown at the given view row. */
	public int modelIndex(int viewRow) {
		return rows == null ? viewRow : rows.get(viewRow);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void sort() {
		if (status == NOT_SORTED || sortColumn < 0) {
			rows = null;
			return;
		}
		rows = new ArrayList<>();
		for (int i = 0; i < model.getRowCount(); i++) {
			rows.add(i);
		}
		Comparator<Integer> comparator = (a, b) -> {
			Object x = model.getValueAt(a, sortColumn);
			Object y = model.getValueAt(b, sortColumn);
			Comparator custom = comparators.get(model.getColumnClass(sortColumn));
			if (custom != null && x != null && y != null) {
				return custom.compare(x, y);
			}
			if (x instanceof Comparable && y != null && x.getClass() == y.getClass()) {
				return ((Comparable) x).compareTo(y);
			}
			return String.valueOf(x).compareTo(String.valueOf(y));
		};
		rows.sort(status == ASCENDING ? comparator : comparator.reversed());
	}

	@Override
	public int getRowCount() {
		return model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelIndex(row), column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelIndex(row), column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelIndex(row), column);
	}
}
