/*
 * Signals a conflict with a resource's current state as a checked InsightsClientException. It adds
 * no fields, only the message and cause constructors.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * The request conflicts with the resource's state (409).
 */
public class InsightsConflictException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsConflictException(String message) {
		super(message);
	}

	public InsightsConflictException(String message, Throwable cause) {
		super(message, cause);
	}
}
