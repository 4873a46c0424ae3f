// Stand-in for the SolreVex Studio core: an object stored in a repository (an .ioo file).
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.ProgressListener;

public interface IOObjectEntry extends DataEntry {

	String TYPE_NAME = "data";

	/** The stored object (an entry overrides this or the form with a progress listener). */
	default IOObject retrieveData() throws RepositoryException {
		return retrieveData(null);
	}

	default IOObject retrieveData(ProgressListener listener) throws RepositoryException {
		return retrieveData();
	}

	default MetaData retrieveMetaData() throws RepositoryException {
		return MetaData.forIOObject(retrieveData());
	}

	default void storeData(IOObject object, Operator callingOperator, ProgressListener listener) throws RepositoryException {
		throw new RepositoryException("Entry " + getName() + " is read-only.");
	}

	default Class<? extends IOObject> getObjectClass() {
		return null;
	}

	/** The size of the stored object in bytes, or -1 where it is not known. */
	default long getSize() {
		return -1;
	}
}
