/*
 * Supplies the editor for AI Hub connections. It hands the parent window, connection, repository
 * location and editable flag unchanged to the default connection dialog and adds no AI
 * Hub-specific fields or checks. A new dialog is built on each call.
 */
package com.solrevex.extension.admin.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.ConnectionGUIProvider;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Edits an AI Hub connection: its server address and authentication values.
 */
public class AIHubConnectionGUIProvider implements ConnectionGUIProvider {

	@Override
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new DefaultConnectionGUI(parent, connection, location, editable);
	}
}
