// Stand-in for the SolreVex Studio core: the user cancelled the sign-in to a repository's server.
package com.solrevex.repository;

public class RepositoryConnectionCancelledException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryConnectionCancelledException() {
		super("Connection cancelled.");
	}

	public RepositoryConnectionCancelledException(String message) {
		super(message);
	}
}
