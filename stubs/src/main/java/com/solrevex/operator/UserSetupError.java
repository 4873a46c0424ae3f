// Stand-in for the SolreVex Studio core: a user error raised at run time from a setup problem.
package com.solrevex.operator;

public class UserSetupError extends UserError {

	private static final long serialVersionUID = 1L;

	private final transient ProcessSetupError setupError;

	public UserSetupError(Operator operator, ProcessSetupError setupError) {
		super(operator, "setup_error", setupError.getMessage());
		this.setupError = setupError;
	}

	@Override
	public String getMessage() {
		return setupError.getMessage();
	}

	public ProcessSetupError getSetupError() {
		return setupError;
	}
}
