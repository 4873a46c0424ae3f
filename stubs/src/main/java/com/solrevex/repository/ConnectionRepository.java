// Stand-in for the SolreVex Studio core: a repository that is reached through a connection (a server).
package com.solrevex.repository;

public interface ConnectionRepository extends Repository {

	boolean isConnected();

	void addConnectionListener(ConnectionListener listener);

	void removeConnectionListener(ConnectionListener listener);
}
