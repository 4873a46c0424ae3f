/*
 * Lets a remote-file chooser browse an Amazon S3 connection. checkFileSystemAvailability must run
 * first: it resolves the operator's "connection" parameter, connects, clears the connection's
 * cache and pushes its delimiter into AmazonS3File. Every other listing or path method reads the
 * connection field it sets. getFiles turns a UserError from getRemoteFiles into at most one error
 * dialog and an empty listing, and getNormalizedPathName strips the root prefix so the connection
 * sees bucket-relative paths.
 */
package com.solrevex.extension.cloud.connectivity.operator.amazon.s3;

import com.amazonaws.AmazonClientException;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.config.ConfigurationException;

import java.io.File;
import java.util.List;

/**
 * Browses the buckets, folders and objects of the Amazon S3 connection that the operator's parameter "connection"
 * selects.
 *
 * @see RemoteFileSystemView
 */
public class AmazonS3FileSystemView extends RemoteFileSystemView {

	/**
	 * Limits a run of failing listings to one dialog; the next successful listing in getFiles
	 * resets it.
	 */
	private boolean errorShown = false;

	/** Set by {@link #checkFileSystemAvailability()}, which runs before any listing. */
	private AmazonS3Connection connection;
	private final Operator op;

	public AmazonS3FileSystemView(Operator op) {
		super();
		this.op = op;
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new AmazonS3File(connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME, true);
	}

	/** The buckets at the top, else the folders and objects in the folder. */
	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			// The root normalizes to an empty path, so its children are the buckets; any other
			// folder, e.g. root + "/bucket", is listed as "/bucket".
			List<AmazonS3File> files = dir == null || "".equals(getNormalizedPathName(dir)) ? connection.getBuckets()
					: connection.getFiles(getNormalizedPathName(dir));
			return files.toArray(new AmazonS3File[0]);
		} catch (AmazonClientException e) {
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
	}

	public boolean parentExists(String fileName) {
		// Null or empty names have no parent, and the connection is not asked.
		return fileName != null && !fileName.isEmpty() && connection.checkIfParentExists(fileName);
	}

	public void checkFileSystemAvailability() throws UserError {
		try {
			connection = (AmazonS3Connection) ConnectionAdapterHandler.getAdapter(op, "connection", AmazonS3ConnectionConfigurator.TYPE_ID);
			connection.createConnection();
		} catch (ConfigurationException e) {
			throw new UserError(op, e, "amazon.configuration_read");
		} catch (AmazonClientException e) {
			throw new UserError(op, e, "amazon.connection_failed", e.getMessage());
		}
		// Runs only after a successful connect, so listings start from an empty cache.
		connection.clearCache();
		// The delimiter is static in AmazonS3File, so this affects every AmazonS3File, also ones
		// built before this call.
		AmazonS3File.setSeparatorChar(connection.getDelimiterChar());
	}

	@Override
	public File createFileObject(File dir, String filename) {
		// Without a directory the name is taken as a whole path; otherwise it is joined to the
		// directory's path with the current delimiter.
		return dir == null ? new AmazonS3File(filename) : new AmazonS3File(dir, filename);
	}

	@Override
	public File createFileObject(String path) {
		return new AmazonS3File(path);
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			RemoteFile[] remoteFiles = getRemoteFiles(new AmazonS3File(dir.getPath(), true));
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			// Only the first failure of a run shows a dialog, so the chooser does not pop one up
			// for each repeated listing of a broken connection.
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
			return new File[0];
		}
	}

	@Override
	public File getParentDirectory(File dir) {
		// Stops at the root: neither the root nor a path without a delimiter has a parent, so the
		// chooser cannot climb above it.
		return dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null ? null
				: new AmazonS3File(dir.getParentFile().getPath(), true);
	}

	/** The path without the leading "/Amazon S3". */
	@Override
	public String getNormalizedPathName(File file) {
		String root = connection.getDelimiter() + AmazonS3Connection.AMAZON_S3_FOLDER_NAME;
		// With delimiter '/', root + "/b/k" gives "/b/k" and the root itself gives ""; paths
		// outside the root come back unchanged.
		return file.getPath().startsWith(root) ? file.getPath().substring(root.length()) : file.getPath();
	}
}
