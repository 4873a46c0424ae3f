/*
 * Collects, in a modal form, the target deployment, model name and description for a model. It
 * offers only deployments whose model type equals the given type, across all known locations.
 * Deploy stores the choice as ModelDeploymentSettings and closes the dialog. Cancel leaves the
 * settings null, which the caller reads after setVisible returns.
 */
package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.DeploymentLocationManager;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess.ProcessType;
import com.solrevex.tools.LogService;

import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Asks where a model from Auto Model is deployed: one of the deployments (of the model's type) of the known locations,
 * and the model's name and description. Modal; {@link #getDeploymentSettings()} is null where it was cancelled.
 */
public class DeployModelWizard extends FormDialog {

	private static final long serialVersionUID = 1L;

	private final JComboBox<Deployment> deployments = new JComboBox<>();
	private final JTextField nameField;
	private final JTextField descriptionField = new JTextField(40);
	/**
	 * Null until Deploy is accepted; it is the only result the caller sees.
	 */
	private ModelDeploymentSettings settings;

	public DeployModelWizard(JFrame owner, String modelKey, ProcessType modelType) {
		super(owner, "Deploy Model");
		nameField = new JTextField(modelKey, 40);
		// A location whose deployments cannot be read is logged and skipped, so the combo box
		// lists only deployments from readable locations and may end up empty.
		for (DeploymentLocation location : DeploymentLocationManager.getInstance().getAllLocations()) {
			try {
				for (Deployment deployment : location.getDeployments()) {
					if (modelType.equals(deployment.getModelType())) {
						deployments.addItem(deployment);
					}
				}
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Cannot read the deployments of " + location + ": " + e.getMessage(), e);
			}
		}
		addRow("Deployment:", deployments);
		addRow("Model Name:", nameField);
		addRow("Description:", descriptionField);
		addButtons("Deploy", () -> {
			// With no deployment selected or a blank name the click does nothing, with no message,
			// and the dialog stays open. The name is trimmed, while the description is kept
			// exactly as typed.
			if (deployments.getSelectedItem() != null && !nameField.getText().trim().isEmpty()) {
				settings = new ModelDeploymentSettings((Deployment) deployments.getSelectedItem(), nameField.getText().trim(), descriptionField.getText());
				dispose();
			}
		});
	}

	public ModelDeploymentSettings getDeploymentSettings() {
		return settings;
	}
}
