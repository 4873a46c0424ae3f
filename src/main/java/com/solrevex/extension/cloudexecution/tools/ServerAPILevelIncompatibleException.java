package com.solrevex.extension.cloudexecution.tools;

/**
 * Thrown when the server speaks an interface level this client does not.
 */
public class ServerAPILevelIncompatibleException extends CloudClientException {

	private static final long serialVersionUID = 1L;

	public ServerAPILevelIncompatibleException(String message) {
		super(message);
	}
}
