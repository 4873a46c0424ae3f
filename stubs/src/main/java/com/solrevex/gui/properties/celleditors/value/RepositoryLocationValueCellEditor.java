// Stand-in for the SolreVex Studio core: the editor of a repository location parameter: a text field and a button choosing
// among the repositories' folders and entries that the editor's filter lets through.
package com.solrevex.gui.properties.celleditors.value;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;

public class RepositoryLocationValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 1L;

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTextField textField = new JTextField(12);

	public RepositoryLocationValueCellEditor(ParameterTypeRepositoryLocation type) {
		JButton button = new JButton("...");
		button.addActionListener(e -> {
			Object[] choices = selectableLocations().toArray();
			Object chosen = JOptionPane.showInputDialog(panel, type.getDescription(), type.getKey(), JOptionPane.PLAIN_MESSAGE, null,
					choices, textField.getText());
			if (chosen != null) {
				textField.setText(chosen.toString());
				fireEditingStopped();
			}
		});
		panel.add(textField, BorderLayout.CENTER);
		panel.add(button, BorderLayout.EAST);
		textField.addActionListener(e -> fireEditingStopped());
	}

	/** The field that holds the location. */
	protected JTextField getTextField() {
		return textField;
	}

	/** Shows the location. */
	public void setText(String text) {
		textField.setText(text);
	}

	/** Which folders and entries the chooser shows; null shows all. */
	protected Predicate<Entry> getRepositoryFilter() {
		return null;
	}

	/** The locations of the folders and entries of every repository that the filter lets through. */
	private List<String> selectableLocations() {
		Predicate<Entry> filter = getRepositoryFilter();
		List<String> locations = new ArrayList<>();
		for (Repository repository : RepositoryManager.getInstance(null).getRepositories()) {
			collect(repository, filter, locations);
		}
		return locations;
	}

	private static void collect(Folder folder, Predicate<Entry> filter, List<String> locations) {
		try {
			for (Folder sub : folder.getSubfolders()) {
				if (filter == null || filter.test(sub)) {
					locations.add(sub.getLocation().getAbsoluteLocation());
					collect(sub, filter, locations);
				}
			}
			for (Entry entry : folder.getDataEntries()) {
				if (filter == null || filter.test(entry)) {
					locations.add(entry.getLocation().getAbsoluteLocation());
				}
			}
		} catch (RepositoryException e) {
			// a folder that cannot be read offers nothing
		}
	}

	@Override
	public void setOperator(Operator operator) {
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
}
