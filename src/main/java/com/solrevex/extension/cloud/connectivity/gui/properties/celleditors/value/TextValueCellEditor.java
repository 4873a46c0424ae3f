/*
 * Base for property-table cell editors that edit a parameter value in a single JTextField. The
 * same component serves as editor and as renderer, so a cell looks the same whether or not it is
 * being edited.
 */
package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a parameter value as plain text.
 */
abstract class TextValueCellEditor extends DefaultRMCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	TextValueCellEditor() {
		super(new JTextField());
	}

	@Override
	public void setOperator(Operator operator) {
		// the value is edited as it is
	}

	/**
	 * Returning true tells the property table to draw cells with this editor's component rather
	 * than with a separate renderer.
	 */
	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	/**
	 * Hands back the editor component filled with the value; hasFocus is dropped because the
	 * editor signature has no such argument.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
