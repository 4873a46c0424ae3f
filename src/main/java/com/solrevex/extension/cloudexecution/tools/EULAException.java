package com.solrevex.extension.cloudexecution.tools;

/**
 * Thrown when the account has not accepted the terms of use.
 */
public class EULAException extends CloudClientException {

	private static final long serialVersionUID = 1L;

	public EULAException(String message) {
		super(message);
	}
}
