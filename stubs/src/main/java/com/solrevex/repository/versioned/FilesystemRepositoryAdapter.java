// Stand-in for the SolreVex Studio core: a versioned repository kept in a folder on disk; no such repository is made here.
package com.solrevex.repository.versioned;

import java.nio.file.Path;

import com.solrevex.repository.Repository;

public interface FilesystemRepositoryAdapter extends Repository {

	/** The repository's folder on disk. */
	Path getRoot();
}
