// Stand-in for the SolreVex Studio core: a failed OAuth authorization or token request.
package com.solrevex.connection.oauth.exception;

public class AuthorizationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}

	public AuthorizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
