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

	/** The operator of the key could not be made or set up (code 0: its construction). */
	public OperatorCreationException(int code, String operatorKey, Throwable cause) {
		super("Cannot create the operator " + operatorKey + " (" + code + "): " + cause, cause);
	}
}
