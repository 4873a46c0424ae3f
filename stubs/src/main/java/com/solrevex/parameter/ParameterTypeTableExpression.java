// Stand-in for the SolreVex Studio core: an expression over the columns of the table at an input port.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeTableExpression extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inputPort;

	public ParameterTypeTableExpression(String key, String description, InputPort inputPort) {
		super(key, description, false);
		this.inputPort = inputPort;
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
