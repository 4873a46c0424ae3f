// Stand-in for the SolreVex Studio core: the expression function rand(), a random number between 0 and 1; the process it is made for does not change it here.
package com.solrevex.tools.expression.internal.function.statistical;

import com.solrevex.Process;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionParsingException;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.FunctionDescription;

public class Random implements Function {

	public Random(Process process) {
	}

	@Override
	public String getFunctionName() {
		return "rand";
	}

	@Override
	public FunctionDescription getFunctionDescription() {
		return new FunctionDescription("rand", 0, Ontology.REAL, "statistical");
	}

	@Override
	public int getReturnType() {
		return Ontology.REAL;
	}

	@Override
	public ExpressionEvaluator compute(ExpressionEvaluator... inputEvaluators) {
		throw new ExpressionParsingException("rand is evaluated by the expression parser");
	}
}
