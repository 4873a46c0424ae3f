package com.solrevex.extension.pythonscripting.launcher;

/**
 * The caller's Python library is too old for this extension; the launcher exits with code 2 on it.
 */
public class VersionMismatchException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VersionMismatchException(String message) {
		super(message);
	}
}
