// Stand-in for the SolreVex Studio core: a named store of entries.
package com.solrevex.repository;

public interface Repository {

	String getName();

	/** The icon's file name under the 16 pixel icons. */
	default String getIconName() {
		return "repository.png";
	}
}
