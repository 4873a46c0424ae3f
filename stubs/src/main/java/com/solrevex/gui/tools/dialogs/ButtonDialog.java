// Stand-in for the SolreVex Studio core: a dialog with a title from the GUI bundle (gui.dialog.<key>.title), a centre component and a row of buttons.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.solrevex.tools.I18N;

public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public static final int NORMAL = 1;
	public static final int LARGE = 2;

	private final String key;
	private boolean wasConfirmed;

	public ButtonDialog(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, I18N.getGUIMessage("gui.dialog." + key + ".title", arguments), modalityType);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public boolean wasConfirmed() {
		return wasConfirmed;
	}

	protected void ok() {
		wasConfirmed = true;
		dispose();
	}

	protected void cancel() {
		wasConfirmed = false;
		dispose();
	}

	protected void close() {
		dispose();
	}

	protected JButton makeOkButton() {
		JButton button = new JButton(I18N.getGUIMessage("gui.action.ok.label"));
		button.addActionListener(e -> ok());
		return button;
	}

	protected JButton makeCancelButton() {
		JButton button = new JButton(I18N.getGUIMessage("gui.action.cancel.label"));
		button.addActionListener(e -> cancel());
		return button;
	}

	protected JButton makeCloseButton() {
		JButton button = new JButton(I18N.getGUIMessage("gui.action.close.label"));
		button.addActionListener(e -> close());
		return button;
	}

	protected JPanel makeButtonPanel(AbstractButton... buttons) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (AbstractButton button : buttons) {
			panel.add(button);
		}
		return panel;
	}

	protected void layoutDefault(JComponent centerComponent, AbstractButton... buttons) {
		layoutDefault(centerComponent, NORMAL, buttons);
	}

	protected void layoutDefault(JComponent centerComponent, int size, AbstractButton... buttons) {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(centerComponent, BorderLayout.CENTER);
		getContentPane().add(makeButtonPanel(buttons), BorderLayout.SOUTH);
		setDefaultSize(size);
		setDefaultLocation();
	}

	protected void setDefaultSize(int size) {
		setSize(size == LARGE ? new Dimension(800, 600) : new Dimension(600, 400));
	}

	protected void setDefaultLocation() {
		setLocationRelativeTo(getOwner());
	}
}
