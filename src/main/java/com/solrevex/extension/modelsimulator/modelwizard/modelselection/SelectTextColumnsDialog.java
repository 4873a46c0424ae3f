/*
 * Shows the given column names in a modal dialog with multiple selection, with those also found in
 * the second collection preselected. The caller shows the dialog, which blocks until OK or Cancel
 * hides it, then reads wasConfirmed and, if true, getSelectedColumns.
 */
package com.solrevex.extension.modelsimulator.modelwizard.modelselection;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick which of the columns are handled as text; the current ones start selected.
 */
class SelectTextColumnsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JList<String> columnList;
	private boolean confirmed;

	SelectTextColumnsDialog(Collection<String> columns, Collection<String> selectedColumns) {
		// The final argument makes the dialog modal, which is what lets the caller read the result
		// as soon as setVisible(true) returns.
		super(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUILabel("model_explorer.text_columns.title.label"), true);
		columnList = new JList<>(columns.toArray(new String[0]));
		columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The index walks the columns in the same iteration order used for the array above, so it
		// matches the list row; for columns a, b, c with c selected, row 2 is selected. A null
		// selection leaves every row unselected.
		int index = 0;
		for (String column : columns) {
			if (selectedColumns != null && selectedColumns.contains(column)) {
				columnList.addSelectionInterval(index, index);
			}
			index++;
		}
		JButton ok = new JButton(I18N.getGUILabel("model_explorer.text_columns.ok.label"));
		ok.addActionListener(e -> {
			confirmed = true;
			setVisible(false);
		});
		JButton cancel = new JButton(I18N.getGUILabel("model_explorer.text_columns.cancel.label"));
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(columnList), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Only the OK button sets this, so it stays false after Cancel or after closing the window.
	 */
	boolean wasConfirmed() {
		return confirmed;
	}

	List<String> getSelectedColumns() {
		return columnList.getSelectedValuesList();
	}
}
