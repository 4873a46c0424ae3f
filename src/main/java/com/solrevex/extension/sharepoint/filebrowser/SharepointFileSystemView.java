/*
 * Shows a SharePoint site as a remote file system for a file chooser and hands listing and parent
 * checks to a SharepointFileBrowser. checkFileSystemAvailability must run first, because it
 * creates that browser and the other methods dereference it. Paths are '/'-separated strings under
 * the root "/".
 */
package com.solrevex.extension.sharepoint.filebrowser;

import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.operator.SharepointErrorSupplier;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

public class SharepointFileSystemView extends CloudServiceFileSystemView {

	/**
	 * Set after the first failed listing so that repeated failures show only one dialog; a
	 * successful listing clears it again.
	 */
	private boolean errorShown = false;

	private SharepointFileBrowser sharepointFileBrowser;

	public SharepointFileSystemView(Operator op) {
		super(op);
	}

	@Override
	public RemoteFile getRootDirectory() {
		// SharepointFile equality compares paths only, so any SharepointFile whose path is "/"
		// counts as the root in getParentDirectory.
		return new SharepointFile(sharepointFileBrowser.getDelimiter(), true);
	}

	@Override
	public RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError {
		try {
			List<SharepointFile> files = sharepointFileBrowser.getFiles(getNormalizedPathName(dir));
			return files.toArray(new SharepointFile[0]);

		} catch (InvalidConfigurationException e) {
			throw new UserError(getOperator(), e, "sharepoint.invalid_connection_conf", e.getMessage());
		} catch (IOException e) {
			// Any IOException from the listing is reported as a not-found error naming the
			// requested directory path.
			throw new UserError(getOperator(), e, "sharepoint.request_reject.not_found", dir.getPath(), "");
		}
	}

	@Override
	public void checkFileSystemAvailability() throws UserError {
		LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharepointErrorSupplier.getDefaultDownloadErrorSupplier(null, getOperator());
		// A new browser is created on each availability check and replaces the previous one, so
		// later calls use the fresh connection.
		sharepointFileBrowser = new SharepointFileBrowser(getOperator());
		try {
			this.sharepointFileBrowser.initSharepointConnection();
		} catch (IOException | InvalidConfigurationException e) {
			throw downloadErrorSupplier.get(e);
		}
	}

	@Override
	public File[] getFiles(File dir, boolean useFileHiding) {
		try {

			RemoteFile directory = new SharepointFile(dir.getPath(), true);

			RemoteFile[] remoteFiles = getRemoteFiles(directory);

			// Reaching this line means the listing succeeded, so the next failure will show its
			// dialog again.
			errorShown = false;
			return remoteFiles;
		} catch (UserError e) {
			if (!errorShown) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", e);
				errorShown = true;
			}
		}
		return new File[0];
	}

	@Override
	public boolean parentExists(String fileName) {
		// resolve macros first, then check whether the path has a parent
		try {
			fileName = resolveMacros(fileName);
		} catch (IllegalArgumentException e) {
			LogService.getRoot().log(Level.WARNING, "Could not resolve file name", e);
			return false;
		}

		if (fileName == null || fileName.isEmpty()) {
			return false;
		}

		return sharepointFileBrowser.checkIfParentExists(fileName);
	}

	@Override
	public File getParentDirectory(final File dir) {
		// For a SharepointFile, the parent is the text before the last '/'. For example
		// "/Docs/Reports" has parent "/Docs", and "Docs" has none, which yields null here.
		if (dir == null || dir.equals(getRootDirectory()) || dir.getParentFile() == null) {
			return null;
		}

		return new SharepointFile(dir.getParentFile().getPath(), true);
	}

	@Override
	public File createFileObject(File dir, String filename) {
		String fileName = resolveMacros(filename);

		// With a parent, the name is joined by SharepointFile.resolve: a parent of "/" gives
		// "/name", any other parent gives "parent/name". Without a parent, the resolved name is
		// used as the whole path.
		return Optional.ofNullable(dir)
				.map(parent -> new SharepointFile(parent, fileName))
				.orElse(new SharepointFile(fileName));
	}

	@Override
	public File createFileObject(String path) {

		return new SharepointFile(resolveMacros(path));
	}

	@Override
	public String getNormalizedPathName(File file) {
		return file.getPath();
	}

}
