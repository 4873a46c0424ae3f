// Stand-in for the SolreVex Studio core: the type of an expression's result.
package com.solrevex.tools.belt.expression;

public enum ExpressionType {
	INTEGER, DOUBLE, STRING, BOOLEAN, INSTANT;

	public boolean isNumeric() {
		return this == INTEGER || this == DOUBLE;
	}
}
