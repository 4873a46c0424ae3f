package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Edits an Azure Blob Storage connection: account name, key and protocol.
 */
public class AzureBlobConnectionGUI extends DefaultConnectionGUI {

	public AzureBlobConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}
}
