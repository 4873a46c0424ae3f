// Stand-in for the SolreVex Studio core: is called by the process runner before and after each operator runs.
package com.solrevex.operator.execution;

import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

public interface ProcessFlowFilter {

	/** Before nextOperator runs, with the objects at its inputs; previousOperator ran before it (or null). */
	void preOperator(Operator previousOperator, Operator nextOperator, List<FlowData> input) throws OperatorException;

	/** After previousOperator ran, with the objects at its outputs; nextOperator runs next (or null). */
	void postOperator(Operator previousOperator, Operator nextOperator, List<FlowData> output) throws OperatorException;
}
