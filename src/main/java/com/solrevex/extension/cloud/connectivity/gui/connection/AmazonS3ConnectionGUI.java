package com.solrevex.extension.cloud.connectivity.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * Edits an Amazon S3 connection: access key, secret, region, delimiter, KMS key.
 */
public class AmazonS3ConnectionGUI extends DefaultConnectionGUI {

	public AmazonS3ConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}
}
