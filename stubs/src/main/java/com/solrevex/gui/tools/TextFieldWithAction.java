// Stand-in for the SolreVex Studio core: a text field with a small action button at its right end.
package com.solrevex.gui.tools;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextFieldWithAction extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField field;
	private final JButton button;

	public TextFieldWithAction(JTextField field, Action action) {
		super(new BorderLayout());
		this.field = field;
		this.button = new JButton(action);
		button.setFocusable(false);
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public JTextField getTextField() {
		return field;
	}

	public JButton getActionButton() {
		return button;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		field.setEnabled(enabled);
		button.setEnabled(enabled);
	}
}
