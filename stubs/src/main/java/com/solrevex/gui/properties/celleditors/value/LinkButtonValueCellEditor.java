// Stand-in for the SolreVex Studio core: shows a link parameter as a button that runs the parameter's action.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;

import com.solrevex.parameter.ParameterTypeLinkButton;

public class LinkButtonValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JButton button;

	public LinkButtonValueCellEditor(ParameterTypeLinkButton type) {
		button = new JButton(type.getAction());
	}

	/** The link holds no value. */
	@Override
	public Object getCellEditorValue() {
		return null;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return button;
	}

	@Override
	public boolean rendersLabel() {
		return true;
	}
}
