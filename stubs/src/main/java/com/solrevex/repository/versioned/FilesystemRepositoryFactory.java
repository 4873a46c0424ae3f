// Stand-in for the SolreVex Studio core: makes folder repositories and hands them to the repository manager.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;

public final class FilesystemRepositoryFactory {

	private FilesystemRepositoryFactory() {}

	/** A repository of the name over the folder, now held by the repository manager; versioning is not kept here. */
	public static NewFilesystemRepository createRepository(String name, Path root, boolean versioned, boolean hidden,
			String encryptionContext) throws RepositoryException {
		if (!root.toFile().isDirectory() && !root.toFile().mkdirs()) {
			throw new RepositoryException("Cannot create the repository folder " + root);
		}
		NewFilesystemRepository repository = new NewFilesystemRepository(name, root);
		RepositoryManager.getInstance(null).addRepository(repository);
		return repository;
	}
}
