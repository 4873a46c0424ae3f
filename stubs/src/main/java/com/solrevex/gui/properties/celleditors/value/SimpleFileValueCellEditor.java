// Stand-in for the SolreVex Studio core: the editor of a folder parameter: a text field and a button choosing the folder.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.parameter.ParameterTypeDirectory;

public class SimpleFileValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTextField textField = new JTextField(12);

	public SimpleFileValueCellEditor(ParameterTypeDirectory type) {
		JButton button = new JButton("...");
		button.addActionListener(e -> {
			File chosen = SwingTools.chooseFile(panel, textField.getText().isEmpty() ? null : new File(textField.getText()), true,
					true, (String) null, null);
			if (chosen != null) {
				setText(chosen);
				fireEditingStopped();
			}
		});
		panel.add(textField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
		textField.addActionListener(e -> fireEditingStopped());
	}

	/** Shows the path. */
	public void setText(String text) {
		textField.setText(text);
	}

	/** Shows the file's path. */
	public void setText(File file) {
		textField.setText(file.getPath());
	}

	@Override
	public Object getCellEditorValue() {
		return textField.getText().trim().isEmpty() ? null : textField.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if (value != null) {
			textField.setText(value.toString());
		}
		return panel;
	}
}
