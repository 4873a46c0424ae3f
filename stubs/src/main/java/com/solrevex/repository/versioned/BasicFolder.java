// Stand-in for the SolreVex Studio core: a repository folder, a directory on disk.
package com.solrevex.repository.versioned;

import java.io.File;

public class BasicFolder {

	private final File directory;

	public BasicFolder(File directory) {
		this.directory = directory;
		directory.mkdirs();
	}

	public File getDirectory() {
		return directory;
	}

	/** The folder's directory. */
	public File getFsFolder() {
		return directory;
	}
}
