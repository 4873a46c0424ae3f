// Stand-in for the SolreVex Studio core: the file system view through which the remote file chooser browses a remote store.
package com.solrevex.io.remote;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

import com.solrevex.operator.UserError;

public abstract class RemoteFileSystemView extends FileSystemView {

	/** The store's root folder. */
	public abstract RemoteFile getRootDirectory();

	/** The files and folders in the folder (the store's top level for null). */
	public abstract RemoteFile[] getRemoteFiles(RemoteFile dir) throws UserError;

	/** Connects to the store; fails where it cannot. */
	public abstract void checkFileSystemAvailability() throws UserError;

	/** Whether the folder that would hold the file exists in the store. */
	public boolean parentExists(String fileName) {
		return false;
	}

	/** The path in the store of a file the chooser gives. */
	public String getNormalizedPathName(File file) {
		return file.getPath();
	}

	@Override
	public File createNewFolder(File containingDir) {
		throw new UnsupportedOperationException("Folders are not made in a remote store.");
	}

	@Override
	public File[] getRoots() {
		return new File[]{getRootDirectory()};
	}

	@Override
	public File getHomeDirectory() {
		return getRootDirectory();
	}

	@Override
	public File getDefaultDirectory() {
		return getRootDirectory();
	}
}
