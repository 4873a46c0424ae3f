// Stand-in for the SolreVex Studio core: a connection that cannot be turned into its configurable.
package com.solrevex.connection.adapter;

public class ConnectionAdapterException extends com.solrevex.tools.config.ConfigurationException {

	private static final long serialVersionUID = 1L;

	public ConnectionAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
}
