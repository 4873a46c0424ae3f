// Stand-in for the SolreVex Studio core: what owns a set of ports (an operator, or a subprocess's inner side).
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

public interface PortOwner {

	Operator getOperator();

	String getName();

	/** The subprocess whose inner ports these are, or null for an operator's outer ports. */
	default ExecutionUnit getConnectionContext() {
		return null;
	}
}
