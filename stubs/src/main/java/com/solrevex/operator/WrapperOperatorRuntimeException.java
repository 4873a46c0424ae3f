// Stand-in for the SolreVex Studio core: carries an operator exception through code that may throw no checked exceptions.
package com.solrevex.operator;

public class WrapperOperatorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrapperOperatorRuntimeException(OperatorException cause) {
		super(cause);
	}

	public OperatorException getWrappedException() {
		return (OperatorException) getCause();
	}
}
