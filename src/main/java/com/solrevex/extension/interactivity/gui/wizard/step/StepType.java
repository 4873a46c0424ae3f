package com.solrevex.extension.interactivity.gui.wizard.step;

/**
 * Enum to denote what kind of step we are dealing with.
 *
 */
public enum StepType {

	/** Step that functions as first step of the configuration */
	FIRST_SETTING,

	/** Intermediate steps to configure other areas of the configuration. */
	INTERMEDIATE_SETTING,

	/** Step that functions as last step of the configuration */
	LAST_SETTING,

	/** Step that shows a result */
	RESULT
}
