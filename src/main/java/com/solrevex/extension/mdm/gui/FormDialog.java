package com.solrevex.extension.mdm.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog of the deployment screens: rows of a label (or check box) and a field, a confirming button and Cancel.
 */
public class FormDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel form = new JPanel(new GridLayout(0, 2, 10, 10));

	protected FormDialog(Window owner, String title) {
		super(owner, title, ModalityType.APPLICATION_MODAL);
		form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		getContentPane().add(form, BorderLayout.CENTER);
	}

	protected void addRow(String label, Component field) {
		addRow(new JLabel(label), field);
	}

	protected void addRow(Component label, Component field) {
		form.add(label);
		form.add(field);
	}

	/** Adds the buttons and lays the dialog out; the confirming button runs the action. */
	protected JButton addButtons(String confirm, Runnable action) {
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton ok = new JButton(confirm);
		ok.addActionListener(e -> action.run());
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
		return ok;
	}
}
