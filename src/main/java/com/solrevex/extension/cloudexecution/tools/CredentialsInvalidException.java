package com.solrevex.extension.cloudexecution.tools;

/**
 * Thrown when the account's credentials were refused.
 */
public class CredentialsInvalidException extends CloudClientException {

	private static final long serialVersionUID = 1L;

	public CredentialsInvalidException(String message) {
		super(message);
	}
}
