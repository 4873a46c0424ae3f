package com.solrevex.extension.interactivity.gui.wizard.step;

/**
 * Controls the logic of a frontend wizard step.
 * <p>
 * Each controller has a reference to the underlying {@link WizardConfiguration}.
 */
public interface InteractiveWizardStepController {

	/**
	 * Assigns the configuration to this controller.
	 *
	 * @param configuration
	 * 		the configuration to assign
	 */
	void withConfiguration(WizardConfiguration configuration);

	/**
	 * @return the wizard configuration
	 */
	WizardConfiguration getConfiguration();

	/**
	 * Registers this step to be controlled by the given frontend.
	 *
	 * @param frontendStep
	 * 		the frontend step to register for
	 */
	void registerForFrontendStep(InteractiveWizardFrontendStep frontendStep);

	/**
	 * Supplies this controller with some callbacks which are triggered by user actions during the wizard step execution.
	 *
	 * @param callback
	 * 		the callback object
	 */
	void registerWizardCallbacks(InteractiveWizardCallback callback);

	/**
	 * Controls whether the step can be left in the given {@code direction}.
	 *
	 * @param direction
	 * 		the given direction from which the step is to be left
	 * @return {@code true} if the step can very likely be left. {@code false} otherwise.
	 */
	boolean canLeave(StepDirection direction);

	/**
	 * Performs the action when entering this step.
	 *
	 * @param direction
	 * 		the direction from which this method is called
	 * @throws StepEnterException
	 * 		if an exception occurs during entering the step
	 */
	void performStepEnterAction(StepDirection direction) throws StepEnterException;

	/**
	 * Performs the action when leaving this step.
	 *
	 * @param direction
	 * 		the direction from which this method is called
	 * @throws StepLeaveException
	 * 		if an exception occurs during leaving the step
	 */
	void performStepLeaveAction(StepDirection direction) throws StepLeaveException;

	/**
	 * Perform reset behavior.
	 */
	void resetStep();

	/**
	 * Frees limited resources.
	 */
	void freeResources();
}
