package com.solrevex.extension.cloudexecution.tools;

/**
 * Thrown when no credentials were given for the account.
 */
public class CredentialsInputCancelledException extends CloudClientException {

	private static final long serialVersionUID = 1L;

	public CredentialsInputCancelledException(String message) {
		super(message);
	}
}
