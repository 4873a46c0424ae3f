/*
 * Marks a request refused for too many requests. It is a plain checked InsightsClientException
 * holding only a message and an optional cause.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * Too many requests (429).
 */
public class InsightsRateLimitException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsRateLimitException(String message) {
		super(message);
	}

	public InsightsRateLimitException(String message, Throwable cause) {
		super(message, cause);
	}
}
