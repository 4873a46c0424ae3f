/*
 * Supplies the editing dialog for Tableau connections: each edit call builds a new
 * TableauConnectionGui from the parent window, connection, repository location and editable flag,
 * and no state is kept between calls.
 */
package com.solrevex.extension.tableau.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * A very simple connection GUI provider
 */
public class TableauConnectionGuiProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent,
									  ConnectionInformation connection,
									  RepositoryLocation location,
									  boolean editable) {
		return new TableauConnectionGui(parent, connection, location, editable);
	}
}
