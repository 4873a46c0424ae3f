/*
 * Backs the remote file chooser with GoogleStorageClient: the root "/" lists buckets, and any
 * other directory lists objects under its normalized path. checkFileSystemAvailability must run
 * first, because it creates and connects the client that every listing and parent check uses.
 * Storage failures become UserErrors. The Swing listing shows a dialog for the first failure only
 * and returns an empty array each time.
 */
package com.solrevex.extension.cloud.connectivity.operator.google.storage;

import com.google.cloud.storage.StorageException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.util.List;

public class GoogleStorageFileSystemView extends RemoteFileSystemView {

	/**
	 * Set after an error dialog and reset by the next successful listing, so repeated failing
	 * refreshes show a single dialog.
	 */
	private boolean errorShown = false;

	private GoogleStorageClient client;

	private Operator op;

	public GoogleStorageFileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new GoogleStorageFile(GoogleStorageFile.getDelimiter(), true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// The root "/" normalizes to "", so it and null both list buckets.
			if (dir == null || "".equals(getNormalizedPathName(dir))) {
				List<GoogleStorageFile> files = client.getBuckets();
				return files.toArray(new GoogleStorageFile[] {});
			}

			List<GoogleStorageFile> files = client.getFiles(getNormalizedPathName(dir));

			return files.toArray(new GoogleStorageFile[] {});
		} catch (StorageException e) {
			throw new UserError(op, e, "google.storage_exception_list", dir, e.getMessage());
		}
	}

	@Override
	public boolean parentExists(String fileName) {
		if (fileName == null || fileName.equals("")) {
			return false;
		}
		return client.checkIfParentExists(fileName);
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			GoogleServiceConnection connection = ConnectionAdapterHandler.getAdapter(op, GoogleStorageLoopFiles.PARAMETER_CONNECTION, "google-cloud-storage");
			// A new client is created and connected on each check; createConnection may also throw
			// UserError, which propagates unchanged.
			this.client = GoogleStorageService.INSTANCE.createClient(connection, GoogleStorageClient.class);
			this.client.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "google.configuration_read");
		} catch (StorageException e) {
			throw new UserError(op, e, "google.connection_failed", e.getMessage());
		}
		// Drops any cached listing so browsing after the check reads fresh data.
		client.clearCache();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		if (dir == null) {
			return new GoogleStorageFile(filename);
		}

		return new GoogleStorageFile(dir, filename);
	}

	@Override
	public File createFileObject(String path) {
		return new GoogleStorageFile(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		LogService.getRoot().finer("Listing files in directory " + dir + "...");

		try {
			// Re-wraps the plain File as a directory-flagged storage path before listing.
			RemoteFile directory = new GoogleStorageFile(dir.getPath(), true);
			RemoteFile[] remoteFiles = getRemoteFiles(directory);
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}

			return new File[] {};
		}
	}

	@Override
	public File getParentDirectory(File dir) {
		// Null for null, for the root and when the path has no delimiter; otherwise the parent is
		// returned flagged as a directory.
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		}
		return new GoogleStorageFile(dir.getParentFile().getPath(), true);
	}

	@Override
	public String getNormalizedPathName(File file) {
//		strip the leading delimiter so the path starts with the bucket name
		String pathName = file.getPath();
		// E.g. "/data/reports" becomes "data/reports", the bucket-first form GoogleStorageClient
		// expects.
		if (pathName.startsWith(GoogleStorageFile.getDelimiter())) {
			pathName = pathName.substring(1);
		}
		return pathName;
	}

}
