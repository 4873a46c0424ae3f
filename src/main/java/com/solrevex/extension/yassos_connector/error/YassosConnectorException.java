package com.solrevex.extension.yassos_connector.error;

/**
 * A request to the object store failed.
 */
public class YassosConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public YassosConnectorException(String message) {
		super(message);
	}

	public YassosConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
