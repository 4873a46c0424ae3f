// Stand-in for the SolreVex Studio core: the connection selection of an operator (which connection, of which type).
package com.solrevex.connection.util;

import com.solrevex.operator.Operator;

public class ConnectionInformationSelector {

	private final Operator handler;
	private final String connectionType;

	public ConnectionInformationSelector(Operator handler, String connectionType) {
		this.handler = handler;
		this.connectionType = connectionType;
	}

	public Operator getHandler() {
		return handler;
	}

	public String getConnectionType() {
		return connectionType;
	}
}
