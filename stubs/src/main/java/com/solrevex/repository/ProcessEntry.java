// Stand-in for the SolreVex Studio core: a process stored in a repository (a .rmp file holding the process XML).
package com.solrevex.repository;

public interface ProcessEntry extends DataEntry {

	String TYPE_NAME = "process";

	String retrieveXML() throws RepositoryException;

	void storeXML(String xml) throws RepositoryException;
}
