package com.solrevex.extension.modelsimulator.preparation;

/**
 * Thrown when a step of a {@link DataPath} cannot be applied to its data.
 */
public class DataPathOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataPathOperationException(String message) {
		super(message);
	}

	public DataPathOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
