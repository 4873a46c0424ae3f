// Stand-in for the SolreVex Studio core: a folder of a repository on disk, whose directory it gives.
package com.solrevex.repository.local;

import java.io.File;

import com.solrevex.repository.Folder;

public abstract class SimpleFolder extends LocalEntry implements Folder {

	SimpleFolder(LocalRepository repository, String path) {
		super(repository, path);
	}

	/** The folder's directory. */
	public File getFile() {
		return file();
	}
}
