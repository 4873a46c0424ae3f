// Stand-in for the SolreVex Studio core: the editor of a file parameter: a text field and buttons beside it (the
// file chooser's among them).
package com.solrevex.gui.properties.celleditors.value;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.BorderLayout;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterTypeFile;

public class FileValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final JTextField field = new JTextField(20);
	private final transient ParameterTypeFile type;

	public FileValueCellEditor(ParameterTypeFile type) {
		this.type = type;
		field.addActionListener(e -> fireEditingStopped());
		panel.add(field, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.EAST);
	}

	/** Adds the button beside the field at the index (-1: at the end). */
	protected void addButton(JButton button, int index) {
		buttons.add(button, index);
	}

	/** A button that lets the user choose the file and puts its path into the field. */
	protected JButton createFileChooserButton() {
		JButton button = new JButton("...");
		button.addActionListener(e -> {
			File file = SwingTools.chooseFile(panel, null, true, false, type.getExtension(), null);
			if (file != null) {
				field.setText(file.getAbsolutePath());
				fireEditingStopped();
			}
		});
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText().isEmpty() ? null : field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		field.setText(value == null ? "" : value.toString());
		return panel;
	}
}
