// Stand-in for the SolreVex Studio core: finds the port that a delivering port identifier names in a process.
package com.solrevex.operator.ports;

import com.solrevex.Process;
import com.solrevex.operator.Operator;

public final class DeliveringPortManager {

	private DeliveringPortManager() {}

	/** The output port of the named operator, or null where the process has no such operator or port. */
	public static OutputPort resolve(Process process, DeliveringPortIdentifier identifier) {
		if (process == null || identifier == null) {
			return null;
		}
		Operator operator = process.getOperator(identifier.getOperatorName());
		return operator == null ? null : operator.getOutputPorts().getPortByName(identifier.getPortName());
	}
}
