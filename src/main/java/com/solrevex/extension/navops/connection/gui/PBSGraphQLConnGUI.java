package com.solrevex.extension.navops.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * The edit GUI of a PBS GraphQL connection: the url and the (encrypted) apikey of its basic group.
 */
public class PBSGraphQLConnGUI extends DefaultConnectionGUI {

	public PBSGraphQLConnGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}
}
