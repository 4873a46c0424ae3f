// Stand-in for the SolreVex Studio core: an operator chain with one subprocess.
package com.solrevex.operator;

public class SimpleOperatorChain extends OperatorChain {

	public SimpleOperatorChain(OperatorDescription description) {
		super(description, "Nested Chain");
	}

	public SimpleOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
	}
}
