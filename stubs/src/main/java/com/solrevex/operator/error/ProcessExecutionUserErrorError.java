// Stand-in for the SolreVex Studio core: the user error of an inner process, reported for the operator that ran it.
package com.solrevex.operator.error;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class ProcessExecutionUserErrorError extends UserError {

	private static final long serialVersionUID = 1L;

	private final UserError userError;

	public ProcessExecutionUserErrorError(Operator operator, UserError userError) {
		super(operator, userError, "process_execution_user_error", userError.getMessage());
		this.userError = userError;
	}

	/** The inner process's error. */
	public UserError getUserError() {
		return userError;
	}
}
