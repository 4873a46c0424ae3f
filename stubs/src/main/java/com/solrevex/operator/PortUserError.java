// Stand-in for the SolreVex Studio core: a user error that belongs to one port of an operator.
package com.solrevex.operator;

import com.solrevex.operator.ports.Port;

public class PortUserError extends UserError {

	private static final long serialVersionUID = 1L;

	private transient Port port;

	public PortUserError(Port port, String errorId, Object... arguments) {
		super(port.getPorts().getOwner().getOperator(), errorId, arguments);
		this.port = port;
	}

	public PortUserError(Port port, int code, Object... arguments) {
		this(port, String.valueOf(code), arguments);
	}

	public void setPort(Port port) {
		this.port = port;
	}

	public Port getPort() {
		return port;
	}
}
