// Stand-in for the SolreVex Studio core: a repository folder, a folder on disk.
package com.solrevex.repository;

import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public interface Folder extends Entry {

	String TYPE_NAME = "folder";

	/** The processes and objects in this folder (not in its subfolders), by name. */
	List<DataEntry> getDataEntries() throws RepositoryException;

	List<Folder> getSubfolders() throws RepositoryException;

	/** Reads the folder's content anew. */
	void refresh() throws RepositoryException;

	/** Whether this is a repository's folder of connections ("Connections" at its root). */
	default boolean isSpecialConnectionsFolder() {
		return "Connections".equals(getName()) && getContainingFolder() != null && getContainingFolder().getContainingFolder() == null;
	}

	default boolean containsEntry(String name) throws RepositoryException {
		return getDataEntries().stream().anyMatch(e -> e.getName().equals(name))
				|| getSubfolders().stream().anyMatch(f -> f.getName().equals(name));
	}

	default Folder createFolder(String name) throws RepositoryException {
		throw new RepositoryException("Folder " + getName() + " is read-only.");
	}

	default IOObjectEntry createIOObjectEntry(String name, IOObject object, Operator callingOperator, ProgressListener listener)
			throws RepositoryException {
		throw new RepositoryException("Folder " + getName() + " is read-only.");
	}

	default ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		throw new RepositoryException("Folder " + getName() + " is read-only.");
	}

	/** Creates a blob entry of the name in this folder, or the existing one of that name. */
	default BlobEntry createBlobEntry(String name) throws RepositoryException {
		throw new RepositoryException("Folder " + getName() + " is read-only.");
	}
}
