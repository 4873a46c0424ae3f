// Stand-in for the SolreVex Studio core: an error message titled and worded from the GUI texts (gui.dialog.error.<key>.title, .message).
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.solrevex.tools.I18N;

public class ErrorDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	private final String message;

	public ErrorDialog(Window owner, String key, Object... arguments) {
		this(owner, key, null, arguments);
	}

	protected ErrorDialog(Window owner, String key, String details, Object... arguments) {
		super(owner, "error." + key, ModalityType.APPLICATION_MODAL, arguments);
		String text = I18N.getGUIMessage("gui.dialog.error." + key + ".message", arguments);
		this.message = details == null ? text : text + "\n\n" + details;
		JTextArea area = new JTextArea(message);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(area), BorderLayout.CENTER);
		layoutDefault(panel, makeCloseButton());
	}

	/** The shown message. */
	public String getMessage() {
		return message;
	}
}
