// Stand-in for the SolreVex Studio core: an object stored in a repository (an .ioo file).
package com.solrevex.repository;

import com.solrevex.operator.IOObject;

public interface IOObjectEntry extends DataEntry {

	String TYPE_NAME = "data";

	IOObject retrieveData() throws RepositoryException;

	/** Reads the object, telling the listener (may be null) of the progress. */
	default IOObject retrieveData(com.solrevex.tools.ProgressListener listener) throws RepositoryException {
		return retrieveData();
	}

	/** The size of the stored object in bytes, or -1 where it is not known. */
	default long getSize() {
		return -1;
	}
}
