package com.solrevex.extension.mdm.logging;

/**
 * A problem with the logging database other than a failing SQL statement: no connection stored, tables missing.
 */
public class LoggingException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoggingException(String message) {
		super(message);
	}

	public LoggingException(String message, Throwable cause) {
		super(message, cause);
	}
}
