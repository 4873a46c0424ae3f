// Stand-in for the SolreVex Studio core: an operator exception carried through code that cannot throw checked exceptions.
package com.solrevex.operator;

public class WrapperOperatorRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrapperOperatorRuntimeException(OperatorException cause) {
		super(cause.getMessage(), cause);
	}

	public OperatorException unwrap() {
		return (OperatorException) getCause();
	}

	public OperatorException getWrappedException() {
		return unwrap();
	}
}
