/*
 * Lets a remote-file chooser browse a Dropbox account. checkFileSystemAvailability must run before
 * any listing: it resolves the operator's connection, creates the client and clears the cache.
 * Paths shown in the chooser start with DROPBOX_FOLDER_NAME, and getNormalizedPathName strips that
 * prefix before asking the connection. getFiles turns a failing listing into at most one error
 * dialog and an empty array.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;

/**
 * Browses the folders and files of the Dropbox connection that the operator's parameter "connection" selects.
 *
 * @see RemoteFileSystemView
 */
public class DropboxFileSystemView extends RemoteFileSystemView {

	/**
	 * Keeps a run of failing listings to one dialog; the next successful listing resets it.
	 */
	private boolean errorShown = false;
	/**
	 * Null until checkFileSystemAvailability succeeds.
	 */
	private DropboxConnection connection;
	private final Operator op;

	public DropboxFileSystemView(Operator op) {
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new RemoteFile(DropboxConnection.DROPBOX_FOLDER_NAME, true);
	}

	/** The files and folders of the folder ("/Dropbox/..."; the account's top for null). */
	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// A null folder lists the account's top with an empty path; other folders are passed
			// without the chooser prefix.
			return connection.getFiles(dir == null ? "" : getNormalizedPathName(dir)).toArray(new RemoteFile[0]);
		} catch (DbxException e) {
			throw new UserError(op, e, "cloud.dropbox.connection_failed", e.getMessage());
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			connection = ConnectionAdapterHandler.getAdapter(op, DropboxReader.PARAMETER_CONNECTION, DropboxConnectionConfigurator.TYPE_ID);
			connection.createClient();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "cloud.dropbox.configuration_error");
		} catch (DbxException e) {
			throw new UserError(op, e, "cloud.dropbox.connection_failed", e.getMessage());
		}
		// Runs only once the client is created, so listings start from an empty cache.
		connection.clearCache();
	}

	@Override
	public File createFileObject(File dir, String filename) {
		// Joins the directory path and the name with DROPBOX_FILE_SEPARATOR; without a directory
		// the name is taken as a whole path.
		return dir == null ? new RemoteFile(filename) : new RemoteFile(dir.getPath() + DropboxConnection.DROPBOX_FILE_SEPARATOR + filename);
	}

	@Override
	public File createFileObject(String path) {
		return new RemoteFile(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			RemoteFile[] files = getRemoteFiles(new RemoteFile(dir.getPath(), true));
			errorShown = false;
			return files;
		} catch (UserError e) {
			// Only the first failure of a run shows a dialog, which stops a broken connection from
			// raising one dialog per repeated listing.
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
			return new File[0];
		}
	}

	@Override
	public File getParentDirectory(File dir) {
		// The root and any file without a parent path have no parent directory, so the chooser
		// cannot climb above the root.
		return dir == null || dir.equals(getRootDirectory()) || dir.getParent() == null ? null : new RemoteFile(dir.getParent(), true);
	}

	/** The path in the account, without the leading "/Dropbox". */
	@Override
	public String getNormalizedPathName(File file) {
		String path = file.getPath();
		// E.g. DROPBOX_FOLDER_NAME + "/docs" gives "/docs"; the root gives ""; other paths come
		// back unchanged.
		return path.startsWith(DropboxConnection.DROPBOX_FOLDER_NAME) ? path.substring(DropboxConnection.DROPBOX_FOLDER_NAME.length()) : path;
	}
}
