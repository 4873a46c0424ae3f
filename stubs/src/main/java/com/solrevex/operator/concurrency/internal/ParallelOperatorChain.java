// Stand-in for the SolreVex Studio core: an operator chain whose subprocess may run in parallel (here in turn).
package com.solrevex.operator.concurrency.internal;

import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;

public abstract class ParallelOperatorChain extends OperatorChain {

	public ParallelOperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);
	}
}
