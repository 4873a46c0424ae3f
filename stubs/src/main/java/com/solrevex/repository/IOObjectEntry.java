// Stand-in for the SolreVex Studio core: an object stored in a repository (an .ioo file).
package com.solrevex.repository;

import com.solrevex.operator.IOObject;

public interface IOObjectEntry extends DataEntry {

	String TYPE_NAME = "data";

	IOObject retrieveData() throws RepositoryException;
}
