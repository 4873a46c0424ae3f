/*
 * Lets a remote file chooser browse Azure Blob Storage through an AzureBlobConnection under a
 * virtual root "/Azure Blob Storage". checkFileSystemAvailability must be called first: it looks
 * up the adapter from the operator's "connection" parameter, builds the client, clears the listing
 * cache and sets the AzureBlobFile separator, and the other methods read that connection field.
 * Paths are normalized by stripping the virtual root. The root then lists containers, and deeper
 * paths go to AzureBlobConnection.getFiles.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * @see RemoteFileSystemView
 */
public class AzureBlobFileSystemView extends RemoteFileSystemView {

	/** whether the error of {@link #getFiles(File, boolean)} has already been shown */
	private boolean errorShown = false;

	private AzureBlobConnection connection;
	private Operator op;

	public AzureBlobFileSystemView(Operator op) {
		super();
		this.op = op;
	}
	@Override
	public RemoteFile getRootDirectory() {
		// root is container view
		return new AzureBlobFile(connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// "/Azure Blob Storage" normalizes to "" and lists containers; "/Azure Blob
			// Storage/box/dir" becomes "/box/dir", whose leading slash getContainerName and
			// getFileName drop.
			if (dir == null || "".equals(getNormalizedPathName(dir))) {
				// we are at the root, so there are containers as files
				List<AzureBlobFile> files = connection.getContainers();
				return files.toArray(new AzureBlobFile[0]);
			} else {
				List<AzureBlobFile> files = connection.getFiles(getNormalizedPathName(dir));
				return files.toArray(new AzureBlobFile[0]);
			}
		} catch (StorageException | URISyntaxException e) {
			throw new UserError(op, e, "azure.connection_failed", e.getMessage());
		}
	}
	
	public boolean parentExists(String fileName) {
		// Rejects empty names before touching the connection; the connection repeats the check for
		// blank strings.
		if(fileName == null || fileName.equals("")) {
			return false;
		}
		return connection.checkIfParentExists(fileName);
	}
	
	public void checkFileSystemAvailability() throws UserError {
		try {
			connection = (AzureBlobConnection) ConnectionAdapterHandler.getAdapter(op, "connection", "cloud-azure-blobstorage");
			connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "azure.configuration_read");
		} catch (URISyntaxException | InvalidKeyException e) {
			throw new UserError(op, e, "azure.connection_failed", e.getMessage());
		}
		// Runs after createConnection, because clearCache only acts once a client exists; this
		// keeps listings cached before a new client from being reused.
		connection.clearCache();
		AzureBlobFile.setSeparatorChar(connection.getDelimiterChar());
		
	}
	
	@Override
	public File createFileObject(File dir, String filename) {
		if(dir == null) {
			return new AzureBlobFile(filename);
		} else {
			return new AzureBlobFile(dir, filename);
		}
	}
	@Override
	public File createFileObject(String path) {
		return new AzureBlobFile(path);
	}
	
	
	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			AzureBlobFile directory = new AzureBlobFile(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			// Reset on success, so repeated failures show one dialog until a listing works again,
			// while each failure still returns an empty array.
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}

			return new File[0];
		}

	}

	@Override
	public File getParentDirectory(File dir) {
		// A path without a separator has no parent, and the root is never left, so browsing stops
		// at "/Azure Blob Storage".
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		} else {
			return new AzureBlobFile(dir.getParentFile().getPath(), true);
		}
	}

	/**
	 * Removes the {@link AzureBlobConnection#AZURE_BLOB_FOLDER_NAME} part from the path.
	 */
	@Override
	public String getNormalizedPathName(File file) {
		String pathName = file.getPath();
		// Only a leading virtual-root prefix is removed; any other path is returned unchanged.
		if (pathName.startsWith(this.connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME)) {
			pathName = pathName.substring((this.connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME).length());
		}
		return pathName;
	}
}
