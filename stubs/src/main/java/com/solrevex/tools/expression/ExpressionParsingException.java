// Stand-in for the SolreVex Studio core: an expression that cannot be parsed.
package com.solrevex.tools.expression;

public class ExpressionParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExpressionParsingException(String message) {
		super(message);
	}
}
