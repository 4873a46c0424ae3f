// Stand-in for the SolreVex Studio core: a mandatory parameter has no value.
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key) {
		super(null, 205, key, "");
		this.key = key;
	}

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, 205, key, operator == null ? "" : operator.getName());
		this.key = key;
	}

	public UndefinedParameterError(String key, String message) {
		super(null, 217, key, "", message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
