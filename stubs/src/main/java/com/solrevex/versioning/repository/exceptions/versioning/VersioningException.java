// Stand-in for the SolreVex Studio core: a versioned repository could not be opened or cloned.
package com.solrevex.versioning.repository.exceptions.versioning;

public class VersioningException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersioningException(String message, Throwable cause) {
		super(message, cause);
	}
}
