/*
 * Answers every edit request for this connection type with a new WebAPIConnectionGUI, passing the
 * window, connection, repository location and editable flag through unchanged.
 */
package com.solrevex.extension.piweb.ui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * A simple {@link ConnectionGUIProvider} that returns a {@link WebAPIConnectionGUI} for editing the connection.
 *
 */
public class WebAPIConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location,
									  boolean editable) {
		// A fresh dialog is built on each call; nothing is cached.
		return new WebAPIConnectionGUI(parent, connection, location, editable);
	}
}
