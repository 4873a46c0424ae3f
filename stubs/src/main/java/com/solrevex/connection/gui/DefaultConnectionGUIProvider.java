// Stand-in for the SolreVex Studio core: edits a connection in the plain connection GUI.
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
