package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * Interface for operators that can open their underlying process.
 *
 */
public interface OpenableCustomOperator {

	/**
	 * Opens the underlying process.
	 */
	void openProcess();

	/**
	 * Returns whether the underlying process is hidden.
	 *
	 * @return {@code true} if the process is hidden; {@code false} otherwise
	 */
	boolean isHidden();

	/**
	 * User error that is thrown for the given operator instead of the custom operator (e.g. when opening the
	 * process fails).
	 */
	class VisibleUserError extends UserError {

		/**
		 * Creates an error.
		 *
		 * @param operator
		 * 		the source operator
		 * @param errorId
		 * 		the key without error prefix
		 * @param arguments
		 * 		the arguments for the error message
		 */
		public VisibleUserError(Operator operator, String errorId, Object... arguments) {
			// Adds nothing but its type, which lets an instanceof check tell it apart from a plain
			// UserError.
			super(operator, errorId, arguments);
		}

	}
}
