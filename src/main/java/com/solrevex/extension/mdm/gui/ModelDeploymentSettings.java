package com.solrevex.extension.mdm.gui;

import com.solrevex.extension.mdm.Deployment;

/**
 * What the deploy model wizard asks for: the deployment to add the model to, and the model's name and description.
 */
public class ModelDeploymentSettings {

	private final Deployment deployment;
	private final String name;
	private final String description;

	public ModelDeploymentSettings(Deployment deployment, String name, String description) {
		this.deployment = deployment;
		this.name = name;
		this.description = description;
	}

	public Deployment getDeployment() {
		return deployment;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
