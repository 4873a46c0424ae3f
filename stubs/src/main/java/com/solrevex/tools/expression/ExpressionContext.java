// Stand-in for the SolreVex Studio core: what an expression may refer to.
package com.solrevex.tools.expression;

import java.util.List;

public interface ExpressionContext {

	/** The names of the attributes the expression may use. */
	List<String> getAttributeNames();

	/** The functions the expression may call. */
	default List<FunctionDescription> getFunctionDescriptions() {
		return java.util.Collections.emptyList();
	}

	/** The constants the expression may use. */
	default List<Constant> getConstants() {
		return java.util.Collections.emptyList();
	}
}
