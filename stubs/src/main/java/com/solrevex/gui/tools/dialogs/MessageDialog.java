// Stand-in for the SolreVex Studio core: a modal message (gui.dialog.message.KEY.message) with a component below it.
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.solrevex.tools.I18N;

public class MessageDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public MessageDialog(Window owner, String key, JComponent component, Object... arguments) {
		super(owner, "message." + key, ModalityType.APPLICATION_MODAL, arguments);
		JPanel panel = new JPanel(new BorderLayout());
		String message = I18N.getGUIMessageOrNull("gui.dialog.message." + key + ".message", arguments);
		panel.add(new JLabel("<html>" + (message != null ? message : key) + "</html>"), BorderLayout.CENTER);
		if (component != null) {
			panel.add(component, BorderLayout.SOUTH);
		}
		layoutDefault(panel, makeOkButton());
	}
}
