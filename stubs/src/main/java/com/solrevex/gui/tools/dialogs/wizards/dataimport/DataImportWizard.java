// Stand-in for the SolreVex Studio core: a data import wizard: a window with the import's fields and Finish / Cancel; Finish runs the import.
package com.solrevex.gui.tools.dialogs.wizards.dataimport;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;

public abstract class DataImportWizard extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JButton finishButton = new JButton("Finish");

	protected DataImportWizard(String title) {
		super(SolreVexGUI.getMainFrame(), title, false);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		finishButton.addActionListener(e -> {
			try {
				finish();
				dispose();
			} catch (Exception ex) {
				SwingTools.showSimpleErrorMessage("import_failed", ex, ex.getMessage());
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(finishButton);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** Puts the wizard's fields in the window. */
	protected void setContent(java.awt.Component content) {
		getContentPane().add(content, BorderLayout.CENTER);
		pack();
	}

	public JButton getFinishButton() {
		return finishButton;
	}

	public JDialog getDialog() {
		return this;
	}

	/** Runs the import with the fields' values. */
	protected abstract void finish() throws Exception;
}
