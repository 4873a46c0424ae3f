package com.solrevex.extension.modelsimulator.preparation;

/**
 * Thrown when the process of a {@link DataPath} cannot be built.
 */
public class ProcessCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProcessCreationException(String message) {
		super(message);
	}

	public ProcessCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
