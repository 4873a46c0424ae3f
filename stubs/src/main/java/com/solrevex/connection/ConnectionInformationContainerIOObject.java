// Stand-in for the SolreVex Studio core: a connection passed between operators.
package com.solrevex.connection;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;

public class ConnectionInformationContainerIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final transient ConnectionInformation connectionInformation;

	public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	/** A connection is not changed by its users: copies are the same object. */
	@Override
	public IOObject copy() {
		return this;
	}

	@Override
	public String toString() {
		return "Connection " + connectionInformation.getConfiguration().getName() + " ("
				+ connectionInformation.getConfiguration().getType() + ")";
	}
}
