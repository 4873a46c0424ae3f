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

	/** The entry's path in its repository ("/a/b"). */
	default String getPath() {
		RepositoryLocation location = getLocation();
		return location == null ? "/" + getName() : location.getPath();
	}

	default String getOwner() {
		return null;
	}

	default String getDescription() {
		return getName();
	}

	default boolean isReadOnly() {
		return true;
	}

	/** Whether reading the entry's content would wait for a server. */
	default boolean willBlock() {
		return false;
	}

	default boolean rename(String newName) throws RepositoryException {
		throw new RepositoryException("Entry " + getName() + " cannot be renamed.");
	}

	default boolean move(Folder newParent) throws RepositoryException {
		return move(newParent, getName());
	}

	default boolean move(Folder newParent, String newName) throws RepositoryException {
		throw new RepositoryException("Entry " + getName() + " cannot be moved.");
	}

	/** Actions the entry adds to its menu in the repository browser, or null. */
	default java.util.Collection<javax.swing.Action> getCustomActions() {
		return null;
	}

	/** Removes the entry (with a folder, everything in it). */
	default void delete() throws RepositoryException {
		throw new RepositoryException("Entry " + getName() + " cannot be deleted.");
	}
}
