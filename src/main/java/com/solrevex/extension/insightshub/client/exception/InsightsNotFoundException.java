/*
 * Reports a missing resource as a checked InsightsClientException. The message is either given
 * freely or built from an EntityType and an id.
 */
package com.solrevex.extension.insightshub.client.exception;

/**
 * A resource does not exist (404), e.g. "Asset not found: 1234".
 */
public class InsightsNotFoundException extends InsightsClientException {

	private static final long serialVersionUID = 1L;

	public InsightsNotFoundException(String message) {
		super(message);
	}

	public InsightsNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Builds the message from the type's label and the id: ASSET with 1234 gives "Asset not found:
	 * 1234". A null type fails with a NullPointerException.
	 */
	public InsightsNotFoundException(EntityType type, String id) {
		super(type.getLabel() + " not found: " + id);
	}

	public InsightsNotFoundException(EntityType type, String id, Throwable cause) {
		super(type.getLabel() + " not found: " + id, cause);
	}
}
