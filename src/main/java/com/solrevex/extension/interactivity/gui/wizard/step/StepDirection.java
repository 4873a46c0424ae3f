package com.solrevex.extension.interactivity.gui.wizard.step;

/**
 * An enum for a step direction.
 */
public enum StepDirection {
	/**
	 * These values are passed to canLeave and to the enter and leave actions to tell which way the
	 * wizard is moving.
	 */
	START,
	FORWARDS,
	BACKWARDS
}
