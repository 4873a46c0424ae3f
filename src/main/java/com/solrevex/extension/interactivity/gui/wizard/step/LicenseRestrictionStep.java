/*
 * Shows a notice that the active license edition restricts the scenario, with a link button beside
 * it that opens a help page in the browser. The edition string of the active license is turned
 * into a readable name through a GUI message key. That name and a minimum edition value are then
 * filled into the notice text.
 */
package com.solrevex.extension.interactivity.gui.wizard.step;

import com.solrevex.core.license.ProductConstraintManager;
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
 * wizard shown in case the current license is restricting the usage of the scenario
 *
 */
public class LicenseRestrictionStep extends JPanel {

	public LicenseRestrictionStep() {
		setBackground(Color.WHITE);
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.CENTER;
		String currentLicense = ProductConstraintManager.INSTANCE.getActiveLicense().getProductEdition();
		// The message key is built from the edition string, so each edition needs its own label
		// entry in the GUI messages.
		String licenseReadable = I18N.getGUIMessage("gui.license.solrevex-studio." + currentLicense + ".label");
		int minEdition = 0;
		// The readable license name and minEdition are the first and second format arguments of
		// the notice message.
		JLabel infoText = new JLabel(I18N.getGUIMessage("gui.label.interactive_wizard.license_violation.message",
				licenseReadable, minEdition));
		add(infoText, constraints);
		LinkRemoteButton linkButtonLicenseViolation = new LinkRemoteButton(
				new ResourceAction(false, "license_violation") {
					@Override
					public void loggedActionPerformed(final ActionEvent e) {
						RMUrlHandler.openInBrowser(I18N.getGUIMessage
								("gui.label.interactive_wizard.license_violation.url"));
					}
				});
		// Tags the link button with an id client property, set before the button is added to the
		// panel.
		linkButtonLicenseViolation.putClientProperty("com.rapidmniner.ui.link_button.id", "how_to_get_a_license");
		// Column 1 of row 0 places the button on the same line as the label, to its right.
		constraints.gridx++;
		add(linkButtonLicenseViolation, constraints);
	}
}
