// Stand-in for the SolreVex Studio core: a named store of entries.
package com.solrevex.repository;

public interface Repository {

	String getName();

	/** The data entry of the type at the path ("/folder/name"), or null where there is none. */
	default <T extends Entry> T locateData(String path, Class<T> type, boolean failIfDuplicate) throws RepositoryException {
		return null;
	}

	/** The icon's file name under the 16 pixel icons. */
	default String getIconName() {
		return "repository.png";
	}
}
