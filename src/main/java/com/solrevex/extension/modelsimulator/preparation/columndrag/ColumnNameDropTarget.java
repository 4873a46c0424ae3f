package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;

import java.awt.datatransfer.DataFlavor;

import javax.swing.TransferHandler;

/**
 * A component that columns can be dropped on: it tells which kinds of columns (nominal, numerical, date) it takes,
 * is highlighted while a column it takes is dragged, and takes a dropped column.
 */
public interface ColumnNameDropTarget {

	DataFlavor NOMINAL_COLUMN_FLAVOR = new DataFlavor(
			"application/x-nominal-column;class=" + SelectedColumn.class.getName(), "nominal column");
	DataFlavor NUMERICAL_COLUMN_FLAVOR = new DataFlavor(
			"application/x-numerical-column;class=" + SelectedColumn.class.getName(), "numerical column");
	DataFlavor DATE_COLUMN_FLAVOR = new DataFlavor(
			"application/x-date-column;class=" + SelectedColumn.class.getName(), "date column");

	/** Whether a column of one of the flavors may be dropped here. */
	boolean isAcceptingDataFlavors(DataFlavor[] flavors);

	void setHighlighting(boolean highlighting);

	/** Takes the dropped column. */
	void acceptColumn(SelectedColumn column, TransferHandler.DropLocation dropLocation);
}
