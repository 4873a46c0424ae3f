// Stand-in for the SolreVex Studio core: an entry of a repository on disk, named by its path in the repository.
package com.solrevex.repository.local;

import java.io.File;

import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryLocation;

abstract class LocalEntry implements Entry {

	protected final LocalRepository repository;
	protected final String path;

	LocalEntry(LocalRepository repository, String path) {
		this.repository = repository;
		this.path = path;
	}

	@Override
	public String getName() {
		return path.isEmpty() ? repository.getName() : path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public RepositoryLocation getLocation() {
		return repository.location(path);
	}

	@Override
	public Folder getContainingFolder() {
		return path.isEmpty() ? null : new LocalFolder(repository, path.substring(0, path.lastIndexOf('/')));
	}

	File file() {
		return repository.file(path);
	}

	/** The owner of the entry's file (or folder) on disk, or null where the file system does not tell it. */
	@Override
	public String getOwner() {
		try {
			File file = file().exists() ? file() : file().getParentFile();
			return java.nio.file.Files.getOwner(file.toPath()).getName();
		} catch (java.io.IOException | UnsupportedOperationException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((LocalEntry) o).repository == repository && ((LocalEntry) o).path.equals(path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return getLocation().toString();
	}
}
