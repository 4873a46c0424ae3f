// Stand-in for the SolreVex Studio core: the user cancelled the password dialog of a remote repository.
package com.solrevex.tools;

public class PasswordInputCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	public PasswordInputCanceledException(String message) {
		super(message);
	}
}
