/*
 * A dialog asking for the repository folder of an existing deployment location. Connect accepts
 * the folder only when it holds the location's settings entry, then builds the location from it
 * and closes. Any failure is logged and shown, and the dialog stays open so the user can correct
 * the path and retry.
 */
package com.solrevex.extension.mdm.gui.locations;

import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.gui.FormDialog;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Asks for the repository folder of an existing deployment location and reads the location from the settings stored
 * there. Modal; {@link #getDeploymentLocation()} is null where it was cancelled.
 */
public class ConnectLocationWizard extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField folderField = new JTextField(40);
	/**
	 * Stays null until a connect succeeds, so a closed dialog with no successful connect reports
	 * null.
	 */
	private DeploymentLocation location;

	public ConnectLocationWizard(JFrame owner) {
		super(owner, "Connect Deployment Location");
		addRow("Repository Folder:", folderField);
		addButtons("Connect", this::connect);
	}

	private void connect() {
		try {
			RepositoryLocation folder = new RepositoryLocation(folderField.getText().trim());
			// A missing entry or a plain data entry fails the instanceof test, so both end in the
			// same error as a folder without the settings entry.
			if (!(folder.locateEntry() instanceof Folder) || !((Folder) folder.locateEntry()).containsEntry(DeploymentLocation.SETTINGS_NAME)) {
				throw new IllegalArgumentException("No deployment location at " + folder.getAbsoluteLocation());
			}
			location = new DeploymentLocation(folder);
			// The dialog is disposed only on success; each failure path goes to the catch and
			// leaves it open.
			dispose();
		} catch (Exception ex) {
			LogService.getRoot().log(Level.WARNING, "Cannot connect the deployment location: " + ex.getMessage(), ex);
			JOptionPane.showMessageDialog(this, "Cannot connect the deployment location: " + ex.getMessage(), "Problem", JOptionPane.ERROR_MESSAGE);
		}
	}

	public DeploymentLocation getDeploymentLocation() {
		return location;
	}
}
