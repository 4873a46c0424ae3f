// Stand-in for the SolreVex Studio core: an expression that is wrong (its message says why).
package com.solrevex.tools.expression;

public class ExpressionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionException(String message) {
		super(message);
	}
}
