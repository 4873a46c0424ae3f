// Stand-in for the SolreVex Studio core: an expression that cannot be parsed, typed or evaluated.
package com.solrevex.tools.belt.expression;

public class ExpressionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionException(String message) {
		super(message);
	}

	public ExpressionException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The message without position details. */
	public String getShortMessage() {
		return getMessage();
	}
}
