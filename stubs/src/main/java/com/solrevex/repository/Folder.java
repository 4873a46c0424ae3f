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

	/** The subfolder of that name, made where it is missing. */
	Folder createFolder(String name) throws RepositoryException;

	/** Stores the process XML as a process entry of that name in this folder. */
	ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException;

	/** Stores the object as an entry of that name in this folder. */
	IOObjectEntry createIOObjectEntry(String name, com.solrevex.operator.IOObject ioobject, com.solrevex.operator.Operator callingOperator,
			com.solrevex.tools.ProgressListener progressListener) throws RepositoryException;
}
