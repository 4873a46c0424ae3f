/*
 * Presents an Azure blob account as a remote file tree for a file chooser, and hands listings to
 * the AzureBlobConnection named by the operator's "connection" parameter.
 * checkFileSystemAvailability must run before any method that reads the connection field: it
 * assigns that field, creates the client, clears cached listings and sets the AzureBlobFile
 * separator. Paths carry a "/Azure Blob Storage" prefix, which getNormalizedPathName strips before
 * a path reaches the connection.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.blobstorage;

import com.microsoft.azure.storage.StorageException;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.io.File;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

/**
 * Implements a file system view for an Azure BLOB Storage repository. The containers are listed when no path is
 * given.
 *
 *
 */
public class AzureBlobFileSystemView extends RemoteFileSystemView {

	/**
	 * Set after an error dialog so that repeated listing failures show it only once; a successful
	 * listing resets it.
	 */
	private boolean errorShown = false;
	private AzureBlobConnection connection;
	private Operator op;

	public AzureBlobFileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AzureBlobFile(connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// A null directory or the bare root ("/Azure Blob Storage" normalizes to "") lists
			// containers; "/Azure Blob Storage/c1/d" becomes "/c1/d", which getFiles reads as
			// container "c1" and folder "d".
			if (dir == null || "".equals(getNormalizedPathName(dir))) {
				List<AzureBlobFile> files = connection.getContainers();
				return files.toArray(new AzureBlobFile[files.size()]);
			} else {
				List<AzureBlobFile> files = connection.getFiles(getNormalizedPathName(dir));
				return files.toArray(new AzureBlobFile[files.size()]);
			}
		} catch (StorageException | URISyntaxException e) {
			throw new UserError(op, e, "azure.connection_failed", new Object[]{e.getMessage()});
		}
	}

	@Override
	public boolean parentExists(String fileName) {
		if (fileName == null || fileName.equals("")) {
			return false;
		}
		return connection.checkIfParentExists(fileName);
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			// The cast relies on the lookup for the "cloud-azure-blobstorage" type returning an
			// AzureBlobConnection.
			connection = (AzureBlobConnection) ConfigurationManager.getInstance().lookup("cloud-azure-blobstorage",
					op.getParameters().getParameter("connection"),
					op.getProcess().getRepositoryAccessor());
			connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "azure.configuration_read");
		} catch (URISyntaxException | InvalidKeyException e) {
			throw new UserError(op, e, "azure.connection_failed", new Object[]{e.getMessage()});
		}
		// Runs only after createConnection, because clearCache does nothing until a client exists.
		connection.clearCache();
		// Keeps AzureBlobFile path splitting in step with the connection's '/' delimiter.
		AzureBlobFile.setSeparatorChar(connection.getDelimiterChar());
	}

	@Override
	public File createFileObject(File dir, String filename) {
		if (dir == null) {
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
			RemoteFile directory = new AzureBlobFile(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
		}
		// On failure the chooser gets an empty listing instead of an exception.
		return new File[] {};
	}

	@Override
	public File getParentDirectory(File dir) {
		// Stops at the root, so navigation never goes above "/Azure Blob Storage".
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		} else {
			return new AzureBlobFile(dir.getParentFile().getPath(), true);
		}
	}

	@Override
	public String getNormalizedPathName(File file) {
		String pathName = file.getPath();
		// A path without the prefix is returned unchanged.
		if (pathName.startsWith(connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME)) {
			pathName = pathName.substring((connection.getDelimiter() + AzureBlobConnection.AZURE_BLOB_FOLDER_NAME).length());
		}
		return pathName;
	}

}
