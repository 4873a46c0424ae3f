// Stand-in for the SolreVex Studio core: an operator could not be instantiated.
package com.solrevex.operator;

public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorCreationException(String message) {
		super(message);
	}

	public OperatorCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
