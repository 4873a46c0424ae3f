/*
 * Shows a notice that the wizard is not supported on Linux, with a link button to its right that
 * opens a help page in the browser when clicked. Both the message and the page address are read
 * from GUI message keys.
 */
package com.solrevex.extension.interactivity.gui.wizard.step;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.components.LinkRemoteButton;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Displays a notice to the user that the wizard is not supported on Linux.
 */
public class LinuxUnsupportedStep extends JPanel {

	public LinuxUnsupportedStep() {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		int minEdition = 0;
		// The message is formatted with minEdition as its only argument.
		JLabel infoText = new JLabel(I18N.getGUIMessage
				("gui.label.interactive_wizard.linux_unsupported.message", minEdition));
		add(infoText, constraints);
		LinkRemoteButton linkRemoteButton = new LinkRemoteButton(
				new ResourceAction(false, "interactive_linux_unsupported") {
					@Override
					public void loggedActionPerformed(final ActionEvent e) {
						RMUrlHandler.openInBrowser(I18N.getGUIMessage
								("gui.label.interactive_wizard.linux_unsupported.url"));
					}
				});
		// Column 1 of row 0 keeps the button on the same line as the label.
		constraints.gridx++;
		add(linkRemoteButton, constraints);
	}

}
