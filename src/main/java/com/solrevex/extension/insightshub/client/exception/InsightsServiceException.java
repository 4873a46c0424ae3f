/*
 * Stands for a failure on the service's side. Like its sibling exceptions, it only forwards a
 * message and an optional cause to InsightsClientException.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * The service failed (5xx).
 */
public class InsightsServiceException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsServiceException(String message) {
		super(message);
	}

	public InsightsServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
