// Stand-in for the SolreVex Studio core: the file suffixes that a repository on disk reads as its own entries.
package com.solrevex.versioning.repository;

import java.util.HashSet;
import java.util.Set;

import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;

public final class FileTypeHandlerRegistry {

	private FileTypeHandlerRegistry() {}

	/** The entry suffixes and that of data tables. */
	public static Set<String> getRegisteredSuffixes() {
		Set<String> suffixes = new HashSet<>(FilesystemRepositoryAdapter.getInternalSuffixes());
		suffixes.add("rmhdf5table");
		return suffixes;
	}
}
