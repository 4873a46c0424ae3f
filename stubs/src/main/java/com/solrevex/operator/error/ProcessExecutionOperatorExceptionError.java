// Stand-in for the SolreVex Studio core: an error of an inner process, reported for the operator that ran it.
package com.solrevex.operator.error;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

public class ProcessExecutionOperatorExceptionError extends UserError {

	private static final long serialVersionUID = 1L;

	private final OperatorException operatorException;

	public ProcessExecutionOperatorExceptionError(Operator operator, OperatorException operatorException) {
		super(operator, operatorException, "process_execution_operator_exception", operatorException.getMessage());
		this.operatorException = operatorException;
	}

	public OperatorException getOperatorException() {
		return operatorException;
	}
}
