package com.solrevex.extension.interactivity.gui.wizard.components;

import java.util.function.Supplier;

import javax.swing.table.AbstractTableModel;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.Table;

/**
 * A read-only view of a belt table as a table model: one column per table column, under its label; numbers as
 * doubles, other values as objects, missing values as null. The table is read from the supplier on each access.
 */
public class BeltTableDataViewerTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final transient Supplier<Table> tableSupplier;

	public BeltTableDataViewerTableModel(Supplier<Table> tableSupplier) {
		this.tableSupplier = tableSupplier;
	}

	@Override
	public int getRowCount() {
		return tableSupplier.get().height();
	}

	@Override
	public int getColumnCount() {
		return tableSupplier.get().width();
	}

	@Override
	public String getColumnName(int column) {
		return tableSupplier.get().label(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		Column data = tableSupplier.get().column(column);
		if (data.type().category() == Column.Category.NUMERIC) {
			double value = data.getNumeric(row);
			return Double.isNaN(value) ? null : value;
		}
		return data.getObject(row);
	}
}
