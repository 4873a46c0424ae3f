/*
 * Dialog for editing a Dropbox connection; the form, validation and saving all come from
 * DefaultConnectionGUI, which receives the constructor's arguments unchanged.
 */
package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Edits a Dropbox connection: its access token.
 */
public class DropboxConnectionGUI extends DefaultConnectionGUI {

	public DropboxConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}
}
