// Stand-in for the SolreVex Studio core: names the operator and port of a process that delivered an object.
package com.solrevex.operator.ports;

import java.io.Serializable;

public class DeliveringPortIdentifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operatorName;
	private final String portName;

	public DeliveringPortIdentifier(String operatorName, String portName) {
		this.operatorName = operatorName;
		this.portName = portName;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getPortName() {
		return portName;
	}
}
