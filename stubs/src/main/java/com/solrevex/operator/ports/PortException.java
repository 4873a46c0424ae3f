// Stand-in for the SolreVex Studio core: a wrong use of a port, such as connecting it twice.
package com.solrevex.operator.ports;

public class PortException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PortException(String message) {
		super(message);
	}
}
