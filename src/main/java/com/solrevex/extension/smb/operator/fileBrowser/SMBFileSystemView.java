/*
 * Backs the remote file chooser with the operator's SMB share. checkFileSystemAvailability has to
 * run first, because it builds the SMBFileBrowser that listing and parentExists then reuse. Paths
 * stay "/" separated SMBFile paths. Failures in checking and listing become UserErrors through
 * SMBErrorSupplier; getFiles shows them in a dialog and parentExists answers false.
 */
package com.solrevex.extension.smb.operator.fileBrowser;

import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.operator.SMBErrorSupplier;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The folders and files of the operator's SMB share, for the remote file chooser of its file and folder parameters.
 */
public class SMBFileSystemView extends RemoteFileSystemView {

	private final Operator operator;

	/**
	 * Null until the first availability check, and replaced on each later one.
	 */
	private SMBFileBrowser browser;

	public SMBFileSystemView(Operator operator) {
		this.operator = operator;
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		try {
			if (browser != null) {
				// Ends the previous browser's SMB connection before a new one is opened with
				// freshly read connection values.
				browser.close();
			}
			browser = new SMBFileBrowser(operator);
			// Opens the share now, so a bad URL, sign-in or share name fails here rather than
			// while listing.
			browser.getShare();
		} catch (IOException | InvalidConfigurationException | RuntimeException e) {
			// No share name is known here, so a not-found message names the share as null.
			throw SMBErrorSupplier.getDefaultDownloadErrorSupplier(SMBFile.DELIMITER, operator, null).get(e);
		}
	}

	@Override
	public RemoteFile getRootDirectory() {
		return new SMBFile(SMBFile.DELIMITER, true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		String path = dir == null ? SMBFile.DELIMITER : dir.getPath();
		try {
			List<SMBFile> files = browser.getFiles(path);
			return files.toArray(new SMBFile[0]);
		} catch (IOException | InvalidConfigurationException | RuntimeException e) {
			throw SMBErrorSupplier.getDefaultDownloadErrorSupplier(path, operator, null).get(e);
		}
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {
			return getRemoteFiles(new SMBFile(dir.getPath(), true));
		} catch (UserError e) {
			SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e, e.getMessage());
			return new File[0];
		}
	}

	@Override
	public boolean parentExists(String fileName) {
		// For example, "/a/b.csv" gives "/a" and "/x" gives "/", while "/" or an empty name give
		// null, which counts as no parent.
		String parent = fileName == null || fileName.isEmpty() ? null : new SMBFile(fileName).getParent();
		try {
			// The browser takes "/" as existing without asking the share; any failure counts as a
			// missing parent.
			return parent != null && browser.folderExists(parent);
		} catch (UserError | IOException | InvalidConfigurationException | RuntimeException e) {
			return false;
		}
	}

	@Override
	public File getParentDirectory(File dir) {
		return dir == null ? null : new SMBFile(dir.getPath()).getParentFile();
	}

	@Override
	public File createFileObject(File dir, String fileName) {
		if (dir == null) {
			return new SMBFile(fileName);
		}
		// Adds a "/" only when dir lacks one, so "/" with "a" gives "/a" and "/data" with "a"
		// gives "/data/a".
		String parent = dir.getPath().endsWith(SMBFile.DELIMITER) ? dir.getPath() : dir.getPath() + SMBFile.DELIMITER;
		return new SMBFile(parent + fileName);
	}

	@Override
	public File createFileObject(String path) {
		return new SMBFile(path);
	}
}
