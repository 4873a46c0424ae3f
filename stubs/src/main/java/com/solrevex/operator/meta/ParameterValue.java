// Stand-in for the SolreVex Studio core: one parameter value of a parameter set (operator name, parameter key, value).
package com.solrevex.operator.meta;

import java.io.Serializable;

public class ParameterValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operator;
	private final String parameterKey;
	private final String parameterValue;

	public ParameterValue(String operator, String parameterKey, String parameterValue) {
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.parameterValue = parameterValue;
	}

	public String getOperator() {
		return operator;
	}

	public String getParameterKey() {
		return parameterKey;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	@Override
	public String toString() {
		return operator + "." + parameterKey + "\t= " + parameterValue;
	}
}
