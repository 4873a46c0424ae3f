package com.solrevex.extension.cloudexecution.tools;

/**
 * A request to the cloud server failed.
 */
public class CloudClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudClientException(String message) {
		super(message);
	}

	public CloudClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
