package com.solrevex.extension.modelsimulator.modelwizard;

/**
 * Deploys a model chosen in the Auto Model results; installed on the {@link ModelWizardPanel} by the extension that
 * manages deployments. It tells the listener when it is done, and the wizard stays locked until then.
 */
@FunctionalInterface
public interface DeploymentAction {

	/** Told when a deployment has finished (successfully or not). */
	interface DeploymentFinishedListener {

		void deploymentFinished();
	}

	void deploy(DeploymentComponents deploymentComponents, DeploymentFinishedListener deploymentFinishedListener);
}
