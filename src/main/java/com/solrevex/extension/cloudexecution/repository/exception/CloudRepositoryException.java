/*
 * Reports a failed Cloud Repository request as a RepositoryException, so code that handles
 * repository errors also catches it, with or without the underlying cause.
 */
package com.solrevex.extension.cloudexecution.repository.exception;

import com.solrevex.repository.RepositoryException;

/**
 * A request to the Cloud Repository failed.
 */
public class CloudRepositoryException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public CloudRepositoryException(String message) {
		super(message);
	}

	public CloudRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
