// Stand-in for the SolreVex Studio core: thrown when a running process is stopped.
package com.solrevex.operator;

public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException() {
		super("Process stopped");
	}

	public ProcessStoppedException(Operator operator) {
		super("Process stopped at " + (operator == null ? "?" : operator.getName()));
	}
}
