// Stand-in for the SolreVex Studio core: a repository entry that holds data (a process or a stored object), not a folder.
package com.solrevex.repository;

public interface DataEntry extends Entry {

	default int getRevision() {
		return 1;
	}

	/** The size of the content in bytes, 0 where unknown. */
	default long getSize() {
		return 0;
	}

	/** The time of the last change (epoch milliseconds), 0 where unknown. */
	default long getDate() {
		return 0;
	}
}
