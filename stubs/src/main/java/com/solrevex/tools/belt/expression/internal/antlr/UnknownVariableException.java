// Stand-in for the SolreVex Studio core: an expression uses a name that is no variable, column or constant.
package com.solrevex.tools.belt.expression.internal.antlr;

public class UnknownVariableException extends MissingInputException {

	private static final long serialVersionUID = 1L;

	public UnknownVariableException(String name) {
		super("Unknown attribute or variable '" + name + "'");
	}
}
