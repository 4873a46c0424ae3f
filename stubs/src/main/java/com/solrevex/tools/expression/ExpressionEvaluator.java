// Stand-in for the SolreVex Studio core: the evaluation of a (sub-)expression.
package com.solrevex.tools.expression;

public interface ExpressionEvaluator {
}
