/*
 * Lets a remote file chooser browse Azure Data Lake Storage through an operator's connection
 * parameter. checkFileSystemAvailability resolves the adapter, creates its client and clears its
 * listing cache. Listing and parent checks then delegate to that connection. getFiles adapts the
 * listing for the chooser and shows an error dialog once per failing folder.
 */
package com.solrevex.extension.cloud.connectivity.operator.azure.datalakestorage;

import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * An implementation of the {@link RemoteFileSystemView} interface to list directories and files of an Azure Data Lake
 * Storage instance.
 */
public class AzureDataLakeFileSystemView extends RemoteFileSystemView {

	/**
	 * Absolute path of the folder whose error was last shown; repeated failures on that folder
	 * stay silent until a listing succeeds.
	 */
	private String errorShown = null;
	/**
	 * Assigned only in checkFileSystemAvailability, which therefore must run before getRemoteFiles
	 * or parentExists.
	 */
	private AzureDataLakeConnection connection;
	private Operator op;

	/**
	 * Creates a new {@link AzureDataLakeFileSystemView} for the given {@link Operator}.
	 *
	 * @param op
	 *            the operator whose connection parameter is used
	 */
	public AzureDataLakeFileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AzureDataLakeFile(AzureDataLakeFile.getDelimiter(), true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(final RemoteFile dir) throws UserError {
		try {
			// A null directory lists the root "/".
			RemoteFile dirToList = (dir == null ? getRootDirectory() : dir);

			List<AzureDataLakeFile> files = connection.getFiles(getNormalizedPathName(dirToList));
			return files.toArray(new AzureDataLakeFile[0]);
		} catch (IOException e) {
			throw new UserError(op, e, "azure.datalake.connection_failed", e.getMessage());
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
			connection = (AzureDataLakeConnection) ConnectionAdapterHandler.getAdapter(op,
					"connection", "cloud-azure-datalakestorage");
			connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "azure.datalake.configuration_read");
		}
		// Clearing after connecting makes the next listing query the service instead of reusing a
		// list cached for an earlier folder.
		connection.clearCache();
	}

	@Override
	public File createFileObject(File parent, String fileName) {
		if (parent == null) {
			return new AzureDataLakeFile(fileName);
		}
		return new AzureDataLakeFile(parent, fileName);
	}

	@Override
	public File createFileObject(String path) {
		return new AzureDataLakeFile(path);
	}

	@Override
	public File[] getFiles(final File dir, boolean useFilter) {
		LogService.getRoot().finer(String.format("Listing files in directory %s...", dir));
		try {
			RemoteFile directory = new AzureDataLakeFile(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			errorShown = null; // reset to indicate next error should be
			// shown
			return remoteFiles;
		} catch (UserError e) {
			if (errorShown == null || !errorShown.equals(dir.getAbsolutePath())) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = dir.getAbsolutePath();
			}
		}

		return new File[0];
	}

	@Override
	public File getParentDirectory(File directory) {
		// Returns null for null input, for the root and for names without a delimiter such as
		// "docs"; "/a/b" gives the directory "/a".
		if (directory == null || directory.equals(getRootDirectory()) || directory.getParentFile() == null) {
			return null;
		}
		return new AzureDataLakeFile(directory.getParentFile().getPath(), true);
	}

}
