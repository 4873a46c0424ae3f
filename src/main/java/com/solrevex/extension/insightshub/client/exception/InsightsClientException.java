package com.solrevex.extension.insightshub.client.exception;

/**
 * A failure of a call to the platform's services; its subclasses say what kind (by the HTTP status, see
 * {@link ApiExceptionMapper}).
 */
public class InsightsClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public InsightsClientException(String message) {
		super(message);
	}

	public InsightsClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
