// Stand-in for the SolreVex Studio core: a git operation failed because the branch has no counterpart on the remote.
package com.solrevex.git.exceptions;

public class GitRemoteBranchMissingException extends GitException {

	private static final long serialVersionUID = 1L;

	public GitRemoteBranchMissingException(String message, Throwable cause) {
		super(message, cause);
	}
}
