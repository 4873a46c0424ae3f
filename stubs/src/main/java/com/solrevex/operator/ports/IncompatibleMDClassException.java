// Stand-in for the SolreVex Studio core: meta data at a port is not of the requested class.
package com.solrevex.operator.ports;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

public class IncompatibleMDClassException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public IncompatibleMDClassException(Port port, Class<?> expected) {
		super(new UserError(port.getPorts().getOwner().getOperator(), 156,
				port.getMetaData().getClass().getSimpleName(), port.getName(), expected.getSimpleName()).getMessage());
	}
}
