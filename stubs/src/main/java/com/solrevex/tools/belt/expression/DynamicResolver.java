// Stand-in for the SolreVex Studio core: resolves the variables of an expression that change per row (the columns).
package com.solrevex.tools.belt.expression;

import com.solrevex.tools.belt.expression.internal.antlr.MissingInputException;

public interface DynamicResolver {

	/** The type of the variable, null when the resolver has no variable of the name. */
	ExpressionType getVariableType(String name) throws MissingInputException;

	/** The variable's value in the row: a Double (NaN missing), String, Boolean or Instant; null when missing. */
	Object getValue(String name, int row);
}
