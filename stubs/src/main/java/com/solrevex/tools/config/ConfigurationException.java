// Stand-in for the SolreVex Studio core: a configurable (connection) that cannot be found or set up.
package com.solrevex.tools.config;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
