package com.solrevex.extension.interactivity.gui.wizard.step;

import javax.swing.JPanel;

/**
 * A frontend step such as presented in the center of a wizard.
 */
public interface InteractiveWizardFrontendStep {

	/**
	 * @return the key of this step
	 */
	String getKey();

	/**
	 * @return the controller for this frontend step.
	 */
	InteractiveWizardStepController getController();

	/**
	 * Initializes the GUI.
	 */
	void initGUI();

	/**
	 * @return the step type for this step.
	 */
	StepType getStepType();

	/**
	 * @return the main panel component
	 */
	JPanel getMainPanel();
}
