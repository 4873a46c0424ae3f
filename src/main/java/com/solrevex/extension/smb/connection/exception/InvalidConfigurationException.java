package com.solrevex.extension.smb.connection.exception;

/**
 * The connection's values do not describe a share (for example a URL without a server or share name).
 */
public class InvalidConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
