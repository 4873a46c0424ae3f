// Stand-in for the SolreVex Studio core: a named store of entries, its own root folder.
package com.solrevex.repository;

import java.util.List;

public interface Repository extends Folder {

	String getName();

	@Override
	default String getType() {
		return Folder.TYPE_NAME;
	}

	/** The entries of the root folder (a repository on disk overrides this, others hold none here). */
	@Override
	default List<DataEntry> getDataEntries() throws RepositoryException {
		return List.of();
	}

	@Override
	default List<Folder> getSubfolders() throws RepositoryException {
		return List.of();
	}

	@Override
	default void refresh() throws RepositoryException {
	}

	/** The context in which the repository's stored secrets are encrypted; none here. */
	default String getEncryptionContext() {
		return null;
	}

	/** Whether the repository is a temporary one that the studio lists nowhere. */
	default boolean isTransient() {
		return false;
	}

	default void addRepositoryListener(RepositoryListener listener) {
		// the stand-in's repositories on disk tell no listener
	}

	default void removeRepositoryListener(RepositoryListener listener) {
		// see addRepositoryListener
	}

	/** The entry at the path, or null. */
	default Entry locate(String path) throws RepositoryException {
		return RepositoryManager.getInstance(null).locate(this, path, false);
	}

	default String getDescription() {
		return getName();
	}

	/** Called once the repository manager holds the repository. */
	default void postInstall() {
	}

	/** Called before the repository manager drops the repository. */
	default void preRemove() {
	}

	default boolean isConfigurable() {
		return false;
	}

	default com.solrevex.repository.gui.RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}

	/** The data entry of the type at the path ("/folder/name"), or null where there is none. */
	default <T extends Entry> T locateData(String path, Class<T> type, boolean failIfDuplicate) throws RepositoryException {
		return null;
	}

	/** The icon's file name under the 16 pixel icons. */
	default String getIconName() {
		return "repository.png";
	}

	/** Whether the repository holds binary entries (files of any type); a repository on disk does. */
	default boolean isSupportingBinaryEntries() {
		return false;
	}
}
