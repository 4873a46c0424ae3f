// Stand-in for the SolreVex Studio core: a condition or expression that could not be evaluated.
package com.solrevex.operator.tools;

public class ExpressionEvaluationException extends com.solrevex.operator.OperatorException {

	private static final long serialVersionUID = 1L;

	public ExpressionEvaluationException(String message) {
		super(message);
	}
}
