// Stand-in for the SolreVex Studio core: the file system view of a remote file chooser.
package com.solrevex.io.remote;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

import com.solrevex.operator.UserError;

public abstract class RemoteFileSystemView extends FileSystemView {

	public abstract RemoteFile getRootDirectory();

	public abstract RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError;

	/** Whether the folder holding the file exists in the store; views that can tell override this. */
	public boolean parentExists(String fileName) {
		return false;
	}

	/** Connects to the remote file system; called before the chooser lists anything. */
	public abstract void checkFileSystemAvailability() throws UserError;

	@Override
	public File[] getRoots() {
		return new File[] { getRootDirectory() };
	}

	@Override
	public File getHomeDirectory() {
		return getRootDirectory();
	}

	@Override
	public File getDefaultDirectory() {
		return getRootDirectory();
	}

	@Override
	public boolean isRoot(File f) {
		return getRootDirectory().equals(f);
	}

	@Override
	public Boolean isTraversable(File f) {
		return f.isDirectory();
	}

	@Override
	public String getSystemDisplayName(File f) {
		return f.getName().isEmpty() ? f.getPath() : f.getName();
	}

	@Override
	public File createNewFolder(File containingDir) {
		throw new UnsupportedOperationException("Folders are not created from the remote file chooser.");
	}

	/** The path in the store of a file the chooser gives. */
	public String getNormalizedPathName(File file) {
		return file.getPath();
	}
}
