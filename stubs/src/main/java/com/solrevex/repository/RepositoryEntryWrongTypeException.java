// Stand-in for the SolreVex Studio core: a repository entry of another type than the one asked for.
package com.solrevex.repository;

public class RepositoryEntryWrongTypeException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEntryWrongTypeException(String message) {
		super(message);
	}
}
