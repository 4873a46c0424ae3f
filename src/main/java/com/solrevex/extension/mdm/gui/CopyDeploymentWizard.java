/*
 * Builds a modal form that offers every known deployment location and a name defaulting to the
 * original's name plus " copy", and on Copy creates a new deployment of the original's model type
 * at the chosen location. Copy disposes the dialog only once that deployment exists; otherwise it
 * stays open after a warning or error message. Because the dialog is modal, the caller reads
 * isFinished and getDeployment after setVisible returns.
 */
package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.DeploymentLocationManager;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Asks for the location and the name of a deployment's copy and creates the (empty) new deployment there, of the
 * original's model type. Modal.
 */
public class CopyDeploymentWizard extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JComboBox<DeploymentLocation> locations = new JComboBox<>();
	private final JTextField nameField;
	/**
	 * Stays null until addDeployment returns, so it doubles as the finished flag; Cancel leaves it
	 * null.
	 */
	private Deployment copy;

	public CopyDeploymentWizard(JFrame owner, Deployment original) {
		super(owner, "Copy Deployment");
		nameField = new JTextField(original.getName() + " copy", 40);
		DeploymentLocationManager.getInstance().getAllLocations().forEach(locations::addItem);
		addRow("Target Location:", locations);
		addRow("Deployment Name:", nameField);
		addButtons("Copy", () -> {
			DeploymentLocation location = (DeploymentLocation) locations.getSelectedItem();
			String name = nameField.getText().trim();
			try {
				// Rejects a missing location, a blank trimmed name, or a name already used at that
				// location, e.g. "Churn copy" when the target already holds a deployment of that
				// name; the dialog stays open so the user can correct it.
				if (location == null || name.isEmpty() || location.getDeployment(name) != null) {
					JOptionPane.showMessageDialog(this, "Please choose a location and a name that is not used there yet.", "Name Used",
							JOptionPane.WARNING_MESSAGE);
					return;
				}
				copy = location.addDeployment(name, original.getModelType());
				dispose();
			} catch (Exception ex) {
				LogService.getRoot().log(Level.WARNING, "Cannot create the deployment copy: " + ex.getMessage(), ex);
				JOptionPane.showMessageDialog(this, "Cannot create the deployment: " + ex.getMessage(), "Copy Failed", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public boolean isFinished() {
		return copy != null;
	}

	public Deployment getDeployment() {
		return copy;
	}
}
