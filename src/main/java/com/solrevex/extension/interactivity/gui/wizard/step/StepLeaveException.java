package com.solrevex.extension.interactivity.gui.wizard.step;

/**
 * Exception class to signal that an exception happened in a {@link InteractiveWizardStepController} when leaving a
 * step. Can be given to a wizard panel controller to mark which step has an error that needs to be shown.
 *
 */
public class StepLeaveException extends StepException {

	/**
	 * This only passes through to StepException. The key of the step being left must be given so
	 * that step can be marked.
	 */
	public StepLeaveException(String i18nKey, String stepKey, Object... i18nArgs) {
		super(i18nKey, stepKey, i18nArgs);
	}

	/**
	 * The cause stays in the exception chain for logging.
	 */
	public StepLeaveException(String i18nKey, String stepKey, Throwable cause, Object... i18nArgs) {
		super(i18nKey, stepKey, cause, i18nArgs);
	}
}
