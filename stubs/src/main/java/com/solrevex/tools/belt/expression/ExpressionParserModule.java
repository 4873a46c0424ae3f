// Stand-in for the SolreVex Studio core: a group of expression functions.
package com.solrevex.tools.belt.expression;

import java.util.Map;

import com.solrevex.tools.belt.expression.internal.StandardFunctions;

public interface ExpressionParserModule {

	String getKey();

	/** The functions by name. */
	Map<String, StandardFunctions.Function> getFunctions();
}
