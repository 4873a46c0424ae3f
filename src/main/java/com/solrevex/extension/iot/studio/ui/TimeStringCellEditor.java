/*
 * Edits a time-string parameter in a text field that also serves as its renderer. Before the table
 * may end editing, the text is checked with the parameter type's formatter, and a red or empty
 * border shows the result of the last check.
 */
package com.solrevex.extension.iot.studio.ui;

import com.solrevex.extension.iot.studio.operator.ParameterTypeTimeString;
import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.Color;
import java.awt.Component;
import java.time.format.DateTimeParseException;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a {@link ParameterTypeTimeString} as text; a value that its formatter cannot parse is
 * marked and not taken. An empty value is taken (the parameters are optional).
 */
public class TimeStringCellEditor extends DefaultRMCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies both the formatter that stopCellEditing checks against and the tooltip text.
	 */
	private final ParameterTypeTimeString type;
	private final JTextField field;

	public TimeStringCellEditor(ParameterTypeTimeString type) {
		super(new JTextField());
		this.type = type;
		// The cast relies on getComponent returning the text field handed to the superclass
		// constructor.
		this.field = (JTextField) getComponent();
		field.setToolTipText(type.getDescription());
	}

	@Override
	public boolean stopCellEditing() {
		String text = field.getText().trim();
		if (!text.isEmpty()) {
			try {
				type.getFormatter().parse(text);
			} catch (DateTimeParseException e) {
				field.setBorder(BorderFactory.createLineBorder(Color.RED));
				// Returning false keeps the editor open, so the text that failed to parse stays in
				// the cell until it is changed.
				return false;
			}
		}
		// Removes a red border left by an earlier failed attempt before the superclass ends
		// editing.
		field.setBorder(BorderFactory.createEmptyBorder());
		return super.stopCellEditing();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}

	@Override
	public void setOperator(Operator operator) {
		// the value alone is edited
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
