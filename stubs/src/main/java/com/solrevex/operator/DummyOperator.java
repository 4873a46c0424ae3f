// Stand-in for the SolreVex Studio core: an operator that does nothing, for code that needs an operator where none is at hand.
package com.solrevex.operator;

public class DummyOperator extends Operator {

	public DummyOperator(OperatorDescription description) {
		super(description);
	}
}
