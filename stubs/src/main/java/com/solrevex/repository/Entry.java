// Stand-in for the SolreVex Studio core: an entry of a repository (a folder, a process or a stored object).
package com.solrevex.repository;

public interface Entry {

	String getName();

	/** "folder", "process" or "data". */
	String getType();

	default RepositoryLocation getLocation() {
		return null;
	}

	/** The folder holding this entry, or null for a repository's root folder. */
	default Folder getContainingFolder() {
		return null;
	}

	/** Removes the entry (with a folder, everything in it). */
	default void delete() throws RepositoryException {
		throw new RepositoryException("Entry " + getName() + " cannot be deleted.");
	}
}
