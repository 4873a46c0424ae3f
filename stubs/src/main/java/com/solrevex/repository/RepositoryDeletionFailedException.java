// Stand-in for the SolreVex Studio core: a server refused to delete a repository (its HTTP status kept).
package com.solrevex.repository;

public class RepositoryDeletionFailedException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;

	public RepositoryDeletionFailedException(String message, int responseCode) {
		super(message + " (" + responseCode + ")");
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
