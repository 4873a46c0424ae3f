// Stand-in for the SolreVex Studio core: thrown when a context stops running work.
package com.solrevex.belt.execution;

public class ExecutionAbortedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecutionAbortedException(String message) {
		super(message);
	}
}
