// Stand-in for the SolreVex Studio core: an expression refers to input that is not known (yet).
package com.solrevex.tools.belt.expression.internal.antlr;

import com.solrevex.tools.belt.expression.ExpressionException;

public class MissingInputException extends ExpressionException {

	private static final long serialVersionUID = 1L;

	public MissingInputException(String message) {
		super(message);
	}
}
