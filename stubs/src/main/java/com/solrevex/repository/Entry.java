// Stand-in for the SolreVex Studio core: an entry of a repository (a folder, a process or a stored object).
package com.solrevex.repository;

public interface Entry {

	String getName();

	/** "folder", "process" or "data". */
	String getType();

	RepositoryLocation getLocation();

	/** The folder holding this entry, or null for a repository's root folder. */
	Folder getContainingFolder();

	/** Removes the entry (with a folder, everything in it). */
	void delete() throws RepositoryException;
}
