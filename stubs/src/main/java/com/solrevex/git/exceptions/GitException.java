// Stand-in for the SolreVex Studio core: a git operation that failed.
package com.solrevex.git.exceptions;

public class GitException extends Exception {

	private static final long serialVersionUID = 1L;

	public GitException(String message) {
		super(message);
	}

	public GitException(String message, Throwable cause) {
		super(message, cause);
	}
}
