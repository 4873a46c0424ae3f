/*
 * A checked InsightsClientException for a failed request precondition. It carries nothing beyond
 * the message and an optional cause, which go to the superclass.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * A precondition of the request failed (412).
 */
public class InsightsPreconditionFailedException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsPreconditionFailedException(String message) {
		super(message);
	}

	public InsightsPreconditionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
