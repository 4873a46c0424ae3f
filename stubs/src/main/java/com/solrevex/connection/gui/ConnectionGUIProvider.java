// Stand-in for the SolreVex Studio core: makes the edit GUI of a connection type.
package com.solrevex.connection.gui;

import java.awt.Window;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

@FunctionalInterface
public interface ConnectionGUIProvider {

	AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable);
}
