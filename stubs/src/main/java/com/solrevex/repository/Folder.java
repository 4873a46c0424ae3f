// Stand-in for the SolreVex Studio core: a repository folder, a folder on disk.
package com.solrevex.repository;

import java.util.List;

public interface Folder extends Entry {

	String TYPE_NAME = "folder";

	/** The processes and objects in this folder (not in its subfolders), by name. */
	List<DataEntry> getDataEntries() throws RepositoryException;

	List<Folder> getSubfolders() throws RepositoryException;

	/** Creates a blob entry of the name in this folder, or the existing one of that name. */
	BlobEntry createBlobEntry(String name) throws RepositoryException;

	/** Reads the folder's content anew. */
	void refresh() throws RepositoryException;
}
