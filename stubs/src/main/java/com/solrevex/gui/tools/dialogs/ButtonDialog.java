// Stand-in for the SolreVex Studio core: a dialog titled from the GUI texts (gui.dialog.<key>.title) with OK and Cancel buttons.
package com.solrevex.gui.tools.dialogs;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import com.solrevex.tools.I18N;

public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Dimension[] DEFAULT_SIZES = { new Dimension(600, 400), new Dimension(800, 600),
			new Dimension(1000, 760) };

	public ButtonDialog(Window owner, String key, ModalityType modalityType) {
		super(owner, modalityType);
		String title = I18N.getGUIMessageOrNull("gui.dialog." + key + ".title");
		setTitle(title != null ? title : key);
	}

	public Dimension getDefaultSize(int size) {
		return new Dimension(DEFAULT_SIZES[Math.max(0, Math.min(size, DEFAULT_SIZES.length - 1))]);
	}

	public void setDefaultSize(int size) {
		setSize(getDefaultSize(size));
	}

	public void setDefaultLocation() {
		setLocationRelativeTo(getOwner());
	}

	protected JPanel makeButtonPanel(AbstractButton[] buttons) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 6));
		for (AbstractButton button : buttons) {
			panel.add(button);
		}
		return panel;
	}

	protected JButton makeOkButton() {
		String label = I18N.getGUIMessageOrNull("gui.action.ok.label");
		JButton button = new JButton(label != null ? label : "OK");
		button.setActionCommand("ok");
		button.addActionListener(e -> ok());
		return button;
	}

	protected JButton makeCancelButton() {
		String label = I18N.getGUIMessageOrNull("gui.action.cancel.label");
		JButton button = new JButton(label != null ? label : "Cancel");
		button.setActionCommand("cancel");
		button.addActionListener(e -> cancel());
		return button;
	}

	protected void ok() {
		dispose();
	}

	protected void cancel() {
		dispose();
	}
}
