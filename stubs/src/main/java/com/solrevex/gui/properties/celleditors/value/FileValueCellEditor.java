// Stand-in for the SolreVex Studio core: the editor of a file parameter: a text field with buttons (a file chooser among them).
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeFile;

public abstract class FileValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final ParameterTypeFile type;
	private final JPanel panel = new JPanel(new GridBagLayout());
	private final JTextField textField = new JTextField(12);
	private int buttons;

	public FileValueCellEditor(ParameterTypeFile type) {
		this.type = type;
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		panel.add(textField, c);
		textField.addActionListener(e -> fireEditingStopped());
	}

	/** Adds a button after the text field (the position is kept for the studio's layout; here buttons go in order). */
	protected void addButton(JButton button, int position) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1 + buttons++;
		panel.add(button, c);
	}

	/** A button that lets the user choose the file. */
	protected JButton createFileChooserButton() {
		JButton button = new JButton("...");
		button.addActionListener(e -> {
			File file = SwingTools.chooseFile(panel, textField.getText().isEmpty() ? null : new File(textField.getText()),
					true, false, type.getExtension(), type.getExtension());
			if (file != null) {
				textField.setText(file.getPath());
				fireEditingStopped();
			}
		});
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return textField.getText().trim().isEmpty() ? null : textField.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		textField.setText(value == null ? "" : value.toString());
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		return getTableCellEditorComponent(table, value, isSelected, row, column);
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
	public abstract void setOperator(Operator operator);
}
