// Stand-in for the SolreVex Studio core: a repository's server could not be reached or refused the connection.
package com.solrevex.repository;

public class RepositoryConnectionFailedException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryConnectionFailedException() {
		super("Connection failed.");
	}

	public RepositoryConnectionFailedException(String message) {
		super(message);
	}

	public RepositoryConnectionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
