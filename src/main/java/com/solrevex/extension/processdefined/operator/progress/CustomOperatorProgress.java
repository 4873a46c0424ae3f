package com.solrevex.extension.processdefined.operator.progress;

import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserData;

/**
 * Keeps track of progress of custom operators execution.
 *
 */
public class CustomOperatorProgress implements UserData<Object> {

	/**
	 * This is the key under which the tracker is stored as user data.
	 */
	public static final String KEY_CUSTOM_OPERATOR_PROGRESS = "process_defined_operators.custom_progress";

	private final OperatorProgress progress;

	/**
	 * Constructor.
	 *
	 * @param progress
	 * 		the actual progress
	 */
	public CustomOperatorProgress(final OperatorProgress progress) {
		this.progress = progress;
	}

	/**
	 * @return this instance
	 */
	@Override
	public UserData<Object> copyUserData(final Object newParent) {
		// Returns the same instance rather than a copy, so every copy of the parent reports to one
		// shared OperatorProgress.
		return this;
	}

	/**
	 * Sets the total.
	 *
	 * @param total
	 * 		the set total
	 */
	void setTotal(final int total) {
		progress.setTotal(total);
	}

	/**
	 * Increases the progress.
	 *
	 * @param value
	 * 		the progress amount to add
	 */
	void step(final int value) throws ProcessStoppedException {
		// Passes on the ProcessStoppedException from the wrapped progress.
		progress.step(value);
	}
}
