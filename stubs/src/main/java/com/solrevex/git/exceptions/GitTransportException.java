// Stand-in for the SolreVex Studio core: a git operation failed because the remote could not be reached or refused the request.
package com.solrevex.git.exceptions;

public class GitTransportException extends GitException {

	private static final long serialVersionUID = 1L;

	public GitTransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
