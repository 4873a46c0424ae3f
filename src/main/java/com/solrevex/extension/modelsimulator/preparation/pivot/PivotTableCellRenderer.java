/*
 * Renders pivot and aggregation table cells: Double values are formatted as whole numbers where
 * possible and right-aligned, all other values are left-aligned, and each non-null cell gets a
 * tooltip of column name and value.
 */
package com.solrevex.extension.modelsimulator.preparation.pivot;

import com.solrevex.gui.tools.ColoredTableCellRenderer;
import com.solrevex.tools.Tools;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * The cells of the pivot tables: numbers right-aligned and shown as integers where they are whole.
 */
public class PivotTableCellRenderer extends ColoredTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private final JTable table;

	PivotTableCellRenderer(JTable table) {
		this.table = table;
	}

	@Override
	public Component getTableCellRendererComponent(JTable jTable, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Object shown = value instanceof Double ? Tools.formatIntegerIfPossible((Double) value) : value;
		Component component = super.getTableCellRendererComponent(jTable, shown, isSelected, hasFocus, row, column);
		// Alignment follows the original value, so the "?" placeholder for a missing number stays
		// left-aligned.
		setHorizontalAlignment(value instanceof Double ? SwingConstants.RIGHT : SwingConstants.LEFT);
		setToolTipText(shown == null ? null : table.getColumnName(column) + ": " + shown);
		return component;
	}
}
