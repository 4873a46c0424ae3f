// Stand-in for the SolreVex Studio core: the editor of a list parameter: a button showing the number of entries that
// opens a table of the entries (key and value per row) and writes them back to the operator.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeList;

public class ListValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final ParameterTypeList type;
	private final JButton button = new JButton();
	private transient Operator operator;
	private String value;

	public ListValueCellEditor(ParameterTypeList type) {
		this.type = type;
		button.addActionListener(e -> editList());
	}

	private void editList() {
		List<String[]> entries = ParameterTypeList.transformString2List(value == null ? "" : value);
		DefaultTableModel model = new DefaultTableModel(new Object[] { "key", "value" }, 0);
		entries.forEach(entry -> model.addRow(entry));
		model.addRow(new Object[] { "", "" });
		JTable table = new JTable(model);
		if (JOptionPane.showConfirmDialog(button, new JScrollPane(table), type.getKey(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
			List<String[]> edited = new ArrayList<>();
			for (int row = 0; row < model.getRowCount(); row++) {
				String key = String.valueOf(model.getValueAt(row, 0));
				if (!key.isEmpty()) {
					edited.add(new String[] { key, String.valueOf(model.getValueAt(row, 1)) });
				}
			}
			value = ParameterTypeList.transformList2String(edited);
			if (operator != null) {
				operator.setParameter(type.getKey(), value);
			}
			fireEditingStopped();
		}
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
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
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value == null ? null : value.toString();
		button.setText("Edit List (" + ParameterTypeList.transformString2List(this.value == null ? "" : this.value).size() + ")...");
		return button;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
