// Stand-in for the SolreVex Studio core: makes a repository in a folder on disk and hands it to the repository manager.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;

public final class FilesystemRepositoryFactory {

	private FilesystemRepositoryFactory() {}

	/** A repository of that name in the folder (made where missing), held by the repository manager; a transient one is listed nowhere. */
	public static Repository createRepository(String alias, Path folder, boolean encrypted, boolean isTransient, String encryptionContext)
			throws RepositoryException {
		if (alias == null || alias.isBlank() || folder == null) {
			throw new RepositoryException("No repository name or folder given.");
		}
		Repository repository;
		try {
			repository = new FilesystemRepository(alias, folder, isTransient);
		} catch (java.io.FileNotFoundException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
		RepositoryManager.getInstance(null).addRepository(repository);
		return repository;
	}
}
