package com.solrevex.extension.piweb.ui;

import com.solrevex.extension.piweb.operator.ParameterTypeTimeString;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits PI time strings, such as {@code *-1d} or {@code 2020-01-01T00:00:00Z}, in a text field. The text goes to the
 * server as it is, so the field only trims it; its tool tip names the forms the server understands.
 */
public class TimeStringCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private static final String TIME_STRING_HELP = "<html>A PI time string: <b>*</b> (now), <b>t</b> (today), <b>y</b> "
			+ "(yesterday), a time relative to them such as <b>*-1d</b> or <b>t+8h</b> (s, m, h, d, w, mo, y), "
			+ "or a date such as <b>2020-01-01T00:00:00Z</b>.</html>";

	private final JTextField field = new JTextField(12);

	/**
	 * Creates the editor for the type.
	 *
	 * @param type the time string parameter type
	 */
	public TimeStringCellEditor(ParameterTypeTimeString type) {
		field.setToolTipText(TIME_STRING_HELP);
		// the parameter's default (e.g. *-1d) shows where no value is set
		Object defaultValue = type.getDefaultValue();
		field.putClientProperty("JTextField.placeholderText", defaultValue == null ? null : defaultValue.toString());
		field.addActionListener(e -> fireEditingStopped());
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText().trim();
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

	@Override
	public void setOperator(Operator operator) {
		// the time string does not depend on the operator
	}

	@Override
	public boolean useEditorAsRenderer() {
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}
}
