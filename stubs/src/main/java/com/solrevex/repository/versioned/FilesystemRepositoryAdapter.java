// Stand-in for the SolreVex Studio core: a versioned repository kept in a folder on disk (made by FilesystemRepositoryFactory).
package com.solrevex.repository.versioned;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import com.solrevex.repository.Repository;

public interface FilesystemRepositoryAdapter extends Repository {

	/** The repository's folder on disk. */
	Path getRoot();

	/** The suffixes of the files the repository reads as its own entries (processes, objects, connections, blobs). */
	static Collection<String> getInternalSuffixes() {
		return new ArrayList<>(Arrays.asList("rmp", "ioo", "conninfo", "blob"));
	}
}
