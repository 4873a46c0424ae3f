// Stand-in for the SolreVex Studio core: a group of functions and constants offered by the expression editor.
package com.solrevex.tools.expression;

import java.util.List;

public interface ExpressionParserModule {

	String getKey();

	List<Constant> getConstants();

	List<Function> getFunctions();
}
