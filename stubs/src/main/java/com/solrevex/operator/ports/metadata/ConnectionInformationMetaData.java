// Stand-in for the SolreVex Studio core: meta data of a connection travelling between ports.
package com.solrevex.operator.ports.metadata;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformationMetaData extends MetaData {

	private ConnectionConfiguration configuration;

	public ConnectionInformationMetaData() {
		super(ConnectionInformationContainerIOObject.class);
	}

	public ConnectionInformationMetaData(ConnectionConfiguration configuration) {
		this();
		this.configuration = configuration;
	}

	/** The type of the connection described, or null where it is not known. */
	public String getConnectionType() {
		return configuration == null ? null : configuration.getType();
	}
}
