// Stand-in for the SolreVex Studio core: meta data of a connection travelling between ports.
package com.solrevex.operator.ports.metadata;

import com.solrevex.connection.ConnectionInformationContainerIOObject;

public class ConnectionInformationMetaData extends MetaData {

	public ConnectionInformationMetaData() {
		super(ConnectionInformationContainerIOObject.class);
	}
}
