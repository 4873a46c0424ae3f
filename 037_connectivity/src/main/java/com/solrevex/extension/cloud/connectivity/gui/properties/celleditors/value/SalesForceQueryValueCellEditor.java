package com.solrevex.extension.cloud.connectivity.gui.properties.celleditors.value;

import com.solrevex.extension.cloud.connectivity.parameter.ParameterTypeSalesForceQuery;
import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Edits a SalesForce query as plain text.
 */
public class SalesForceQueryValueCellEditor extends DefaultRMCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	public SalesForceQueryValueCellEditor(ParameterTypeSalesForceQuery type) {
		super(new JTextField());
	}

	@Override
	public void setOperator(Operator operator) {
		// the value is edited as it is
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
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
