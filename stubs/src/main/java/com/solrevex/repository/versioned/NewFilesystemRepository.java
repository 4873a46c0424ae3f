// Stand-in for the SolreVex Studio core: a repository in a folder on disk, read as the local repositories are.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

import com.solrevex.repository.Entry;
import com.solrevex.repository.local.LocalRepository;

public class NewFilesystemRepository implements FilesystemRepositoryAdapter {

	private final LocalRepository files;

	private final Path root;

	public NewFilesystemRepository(String name, Path root) {
		this.files = new LocalRepository(name, root.toFile());
		this.root = root;
	}

	@Override
	public String getName() {
		return files.getName();
	}

	@Override
	public Path getRoot() {
		return root;
	}

	/** The location of the repository's root ("//name/"). */
	public com.solrevex.repository.RepositoryLocation getLocation() {
		return new com.solrevex.repository.RepositoryLocation("//" + getName() + "/");
	}

	/** Reads the content again; the files are read from the disk on each access, so there is nothing to do. */
	public void refresh() throws com.solrevex.repository.RepositoryException {
		// nothing cached
	}

	@Override
	public Entry locate(String path) {
		return files.locate(path);
	}

	@Override
	public <T extends Entry> T locateData(String path, Class<T> type, boolean failIfDuplicate) {
		return files.locateData(path, type, failIfDuplicate);
	}
}
