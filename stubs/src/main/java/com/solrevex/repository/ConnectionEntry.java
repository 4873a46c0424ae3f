// Stand-in for the SolreVex Studio core: a repository entry holding a connection.
package com.solrevex.repository;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.ProgressListener;

public interface ConnectionEntry extends Entry {

	ConnectionInformation getConnectionInformation() throws RepositoryException;

	/** The connection on a port. */
	default IOObject retrieveData(ProgressListener listener) throws RepositoryException {
		return new ConnectionInformationContainerIOObject(getConnectionInformation());
	}

	/** The type of the stored connection, or null where the entry does not tell it without reading the connection. */
	default String getConnectionType() {
		return null;
	}
}
