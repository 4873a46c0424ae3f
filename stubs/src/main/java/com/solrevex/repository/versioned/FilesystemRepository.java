// Stand-in for the SolreVex Studio core: a repository of the filesystem kind, a folder on disk, as FilesystemRepositoryFactory makes it.
package com.solrevex.repository.versioned;

import java.io.FileNotFoundException;
import java.nio.file.Path;

public class FilesystemRepository extends FilesystemRepositoryAdapter {

	private final boolean isTransient;

	public FilesystemRepository(String name, Path root, boolean isTransient) throws FileNotFoundException {
		super(name, root.toString(), true, null);
		this.isTransient = isTransient;
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}
}
