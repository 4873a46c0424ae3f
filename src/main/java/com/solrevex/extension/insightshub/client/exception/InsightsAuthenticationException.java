/*
 * A checked InsightsClientException for refused credentials or tokens. Both constructors only pass
 * the message and an optional cause up, and it adds no state.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * The credentials or the token were refused (401, 403).
 */
public class InsightsAuthenticationException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsAuthenticationException(String message) {
		super(message);
	}

	public InsightsAuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}
}
