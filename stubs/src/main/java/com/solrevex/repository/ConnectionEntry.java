// Stand-in for the SolreVex Studio core: a repository entry holding a connection.
package com.solrevex.repository;

import com.solrevex.connection.ConnectionInformation;

public interface ConnectionEntry extends Entry {

	ConnectionInformation getConnectionInformation() throws RepositoryException;
}
