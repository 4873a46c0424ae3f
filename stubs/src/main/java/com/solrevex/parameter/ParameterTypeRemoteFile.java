// Stand-in for the SolreVex Studio core: a parameter naming a file or folder of a remote store, chosen through its file system view.
package com.solrevex.parameter;

import javax.swing.JFileChooser;

import com.solrevex.io.remote.RemoteFileSystemView;

public class ParameterTypeRemoteFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient RemoteFileSystemView fileSystemView;
	private int fileSelectionMode = JFileChooser.FILES_ONLY;

	public ParameterTypeRemoteFile(String key, String description, RemoteFileSystemView fileSystemView) {
		super(key, description);
		this.fileSystemView = fileSystemView;
	}

	public RemoteFileSystemView getFileSystemView() {
		return fileSystemView;
	}

	/** {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY} or {@link JFileChooser#FILES_AND_DIRECTORIES}. */
	public void setFileSelectionMode(int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}

	public int getFileSelectionMode() {
		return fileSelectionMode;
	}
}
