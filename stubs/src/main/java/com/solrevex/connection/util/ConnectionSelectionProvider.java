// Stand-in for the SolreVex Studio core: an operator that selects a connection.
package com.solrevex.connection.util;

public interface ConnectionSelectionProvider {

	ConnectionInformationSelector getConnectionSelector();

	void setConnectionSelector(ConnectionInformationSelector selector);
}
