package com.solrevex.extension.interactivity.gui.wizard.step;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

/**
 * Abstract base class for exceptions that occur in steps, such as errors in settings for users to correct or exception
 * that are supposed to abort some process.
 * <p>
 * Any step exception has to have a step key to mark the offending step.
 */
public abstract class StepException extends Exception {

	/**
	 * The step key is kept apart from the message, because the message is already resolved text
	 * and the key can't be read back from it.
	 */
	private final String stepKey;

	public StepException(String i18nKey, String stepKey, Object... i18nArgs) {
		// The message is resolved once, here, from the I18N key, step key and arguments.
		super(WizardTools.createErrorMessage(i18nKey, stepKey, i18nArgs));
		this.stepKey = stepKey;
	}

	public StepException(String i18nKey, String stepKey, Throwable cause, Object... i18nArgs) {
		super(WizardTools.createErrorMessage(i18nKey, stepKey, i18nArgs), cause);
		this.stepKey = stepKey;
	}

	/**
	 * @return the step key of this exception
	 */
	public String getStepKey() {
		return stepKey;
	}
}
