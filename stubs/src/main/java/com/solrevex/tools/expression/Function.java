// Stand-in for the SolreVex Studio core: a function of the expression editor.
package com.solrevex.tools.expression;

public interface Function {

	String getFunctionName();

	FunctionDescription getFunctionDescription();

	/** The attribute value type of the result. */
	int getReturnType();

	ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) throws ExpressionParsingException;
}
