// Stand-in for the SolreVex Studio core: a failure while an operator runs.
package com.solrevex.operator;

public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	public OperatorException(String errorKey, Throwable cause, Object... arguments) {
		super(com.solrevex.tools.I18N.getErrorMessage(errorKey, arguments), cause);
	}
}
