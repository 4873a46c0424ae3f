// Stand-in for the SolreVex Studio core: an expression uses a bracketed column name that no column has.
package com.solrevex.tools.belt.expression.internal.antlr;

public class UnknownDynamicVariableException extends MissingInputException {

	private static final long serialVersionUID = 1L;

	public UnknownDynamicVariableException(String name) {
		super("Unknown attribute '" + name + "'");
	}
}
