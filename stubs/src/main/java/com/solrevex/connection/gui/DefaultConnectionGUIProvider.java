// Stand-in for the SolreVex Studio core: makes the plain connection edit GUI for a connection type that has no GUI of its own.
package com.solrevex.connection.gui;

import java.awt.Window;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

public class DefaultConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new DefaultConnectionGUI(parent, connection, location, editable);
	}
}
