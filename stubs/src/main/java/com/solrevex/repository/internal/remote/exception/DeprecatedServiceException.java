// Stand-in for the SolreVex Studio core: a server service that the server no longer offers.
package com.solrevex.repository.internal.remote.exception;

public class DeprecatedServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DeprecatedServiceException(String message) {
		super(message);
	}
}
