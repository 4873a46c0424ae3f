// Stand-in for the SolreVex Studio core: edits an enumeration parameter as its text (entries joined as the type stores them).
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeEnumeration;

public class EnumerationValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JTextField field = new JTextField();

	public EnumerationValueCellEditor(ParameterTypeEnumeration type) {
		field.addActionListener(e -> fireEditingStopped());
	}

	@Override
	public void setOperator(Operator operator) {
		// the value comes with each editing call
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setText(value == null ? "" : value.toString());
		return field;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
