package com.solrevex.extension.interactivity.gui.wizard.components;

/**
 * Receives information about changes in the column selection, with the latter being indicated by the selected column
 * name only.
 */
public interface ColumnSelectionListener {

	/**
	 * Informs about a new column selection, indicated by the column name.
	 *
	 * @param columnName
	 * 		the selected column name
	 */
	void columnSelectionChanged(String columnName);
}
