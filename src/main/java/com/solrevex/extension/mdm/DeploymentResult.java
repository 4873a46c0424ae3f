package com.solrevex.extension.mdm;

/**
 * The outcome of adding or copying a model into a deployment: whether it succeeded, the model (also on some failures,
 * when it was already created) and the error message of a failure.
 */
public class DeploymentResult {

	private final boolean successful;
	private final Model model;
	private final String errorMessage;

	public DeploymentResult(boolean successful, Model model, String errorMessage) {
		this.successful = successful;
		this.model = model;
		this.errorMessage = errorMessage;
	}

	public boolean wasSuccessful() {
		return successful;
	}

	public Model getModel() {
		return model;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return (successful ? "successful" : "failed: " + errorMessage) + (model == null ? "" : " (" + model + ")");
	}
}
