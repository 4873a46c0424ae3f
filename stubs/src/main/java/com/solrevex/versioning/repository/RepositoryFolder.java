// Stand-in for the SolreVex Studio core: a folder of a versioned repository on disk.
package com.solrevex.versioning.repository;

import java.nio.file.Path;

public class RepositoryFolder {

	private final Path path;

	public RepositoryFolder(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}
}
