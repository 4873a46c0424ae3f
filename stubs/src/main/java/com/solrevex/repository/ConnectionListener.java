// Stand-in for the SolreVex Studio core: told when a repository that needs a connection connects or loses it.
package com.solrevex.repository;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {

	void connectionEstablished(ConnectionRepository repository);

	void connectionLost(ConnectionRepository repository);
}
