// Stand-in for the SolreVex Studio core: a failure inside an expression evaluated from another one.
package com.solrevex.tools.belt.expression.internal.function.eval;

import com.solrevex.tools.belt.expression.ExpressionException;

public class SubexpressionEvaluationException extends ExpressionException {

	private static final long serialVersionUID = 1L;

	private final ExpressionException original;

	public SubexpressionEvaluationException(String message, ExpressionException original) {
		super(message, original);
		this.original = original;
	}

	public ExpressionException getOriginalExpressionException() {
		return original;
	}
}
