// Stand-in for the SolreVex Studio core: the path of an entry in a repository.
package com.solrevex.repository;

public class RepositoryLocation {

	private final String path;

	public RepositoryLocation(String path) {
		this.path = path;
	}

	public String getAbsoluteLocation() {
		return path;
	}

	@Override
	public String toString() {
		return path;
	}

	/** The entry this location points to, or null where there is none. */
	public Entry locateEntry() throws RepositoryException {
		return LocalRepositoryFiles.locate(path);
	}
}
