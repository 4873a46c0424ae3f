// Stand-in for the SolreVex Studio core: what an expression may refer to.
package com.solrevex.tools.expression;

import java.util.List;

public interface ExpressionContext {

	/** The names of the attributes the expression may use. */
	List<String> getAttributeNames();
}
