package com.solrevex.timeseriesanalysis.exception;

/**
 * Thrown when a required argument of a series method is null.
 */
public class ArgumentIsNullException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param argumentName
	 *            name of the argument that was null
	 */
	public ArgumentIsNullException(String argumentName) {
		super("The argument '" + argumentName + "' is null.");
	}
}
