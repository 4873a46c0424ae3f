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

	default boolean containsEntry(String name) throws RepositoryException {
		return getDataEntries().stream().anyMatch(e -> e.getName().equals(name))
				|| getSubfolders().stream().anyMatch(f -> f.getName().equals(name));
	}

	/** Whether the folder holds a data entry of the name and kind. */
	default boolean containsData(String name, Class<? extends DataEntry> type) throws RepositoryException {
		return getDataEntries().stream().anyMatch(e -> e.getName().equals(name) && type.isInstance(e));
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

	/** Creates a binary entry of the name in this folder, or the existing one of that name. */
	default BinaryEntry createBinaryEntry(String name) throws RepositoryException {
		BlobEntry entry = createBlobEntry(name);
		if (!(entry instanceof BinaryEntry)) {
			throw new RepositoryException("Folder " + getName() + " holds no binary entries.");
		}
		return (BinaryEntry) entry;
	}

	/** Whether this is the folder of a repository's connections; a folder on disk never is. */
	default boolean isSpecialConnectionsFolder() {
		return false;
	}
}
