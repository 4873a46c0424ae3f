// Stand-in for the SolreVex Studio core: a repository of the filesystem kind, a folder on disk, as FilesystemRepositoryFactory makes it.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

import com.solrevex.repository.local.LocalRepository;

public class FilesystemRepository extends LocalRepository implements FilesystemRepositoryAdapter {

	private final boolean isTransient;

	public FilesystemRepository(String name, Path root, boolean isTransient) {
		super(name, root.toFile());
		this.isTransient = isTransient;
	}

	@Override
	public boolean isTransient() {
		return isTransient;
	}
}
