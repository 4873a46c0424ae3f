// Stand-in for the SolreVex Studio core: a user error caused by the value of one parameter.
package com.solrevex.operator.error;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class ParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String parameterKey;

	public ParameterError(Operator operator, String errorId, String parameterKey, Object... arguments) {
		super(operator, errorId, arguments);
		this.parameterKey = parameterKey;
	}

	public String getKey() {
		return parameterKey;
	}
}
