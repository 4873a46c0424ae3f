// Stand-in for the SolreVex Studio core: a git operation failed because the repository has no usable remote (origin).
package com.solrevex.git.exceptions;

public class InvalidRemoteUrlException extends GitException {

	private static final long serialVersionUID = 1L;

	public InvalidRemoteUrlException(String message, Throwable cause) {
		super(message, cause);
	}
}
