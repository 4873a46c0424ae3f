/*
 * Marks a request the service judged invalid. It is a checked InsightsClientException whose
 * constructors only forward a message and an optional cause.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * The request was invalid (400, 406).
 */
public class InsightsValidationException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsValidationException(String message) {
		super(message);
	}

	public InsightsValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
