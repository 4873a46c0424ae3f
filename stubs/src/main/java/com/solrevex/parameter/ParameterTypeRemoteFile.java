// Stand-in for the SolreVex Studio core: a parameter naming a file on a remote file system, chosen through its view.
package com.solrevex.parameter;

import javax.swing.JFileChooser;

import com.solrevex.io.remote.RemoteFileSystemView;
import com.solrevex.operator.UserError;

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

	public void setFileSelectionMode(int fileSelectionMode) {
		this.fileSelectionMode = fileSelectionMode;
	}

	/** The chooser the parameter's editor opens: the view connected first, then listing its root. */
	public JFileChooser createFileChooser() throws UserError {
		fileSystemView.checkFileSystemAvailability();
		JFileChooser chooser = new JFileChooser(fileSystemView.getRootDirectory(), fileSystemView);
		chooser.setFileSelectionMode(fileSelectionMode);
		return chooser;
	}

	public int getFileSelectionMode() {
		return fileSelectionMode;
	}
}
