// Stand-in for the SolreVex Studio core: a repository entry that does not exist.
package com.solrevex.repository;

public class RepositoryEntryNotFoundException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEntryNotFoundException(String message) {
		super(message);
	}
}
