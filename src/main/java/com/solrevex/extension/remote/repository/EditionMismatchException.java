package com.solrevex.extension.remote.repository;

import com.solrevex.repository.RepositoryException;

/**
 * An exception thrown when the SolreVex edition against connecting Studio version mismatch
 */
public class EditionMismatchException extends RepositoryException {

	private static final long serialVersionUID = 1L;
	/**
	 * Stored as passed, without a null check.
	 */
	private final String serverEdition;

	public EditionMismatchException(final String serverEdition) {
		// The message is fixed, so the server's edition is only available through
		// getServerEdition.
		super("Studio and server license editions are mismatching.");
		this.serverEdition = serverEdition;
	}

	public String getServerEdition() {
		return this.serverEdition;
	}
}
