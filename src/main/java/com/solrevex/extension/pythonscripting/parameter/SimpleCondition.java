/*
 * Makes a parameter depend on another parameter of the same operator: the condition holds only
 * while that parameter's string value equals the stored value exactly, case included.
 */
package com.solrevex.extension.pythonscripting.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

/**
 * Holds when another parameter of the operator has the given value.
 */
public class SimpleCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final String value;

	public SimpleCondition(Operator operator, String conditionParameter, String value, boolean becomeMandatory) {
		super(operator, conditionParameter, becomeMandatory);
		this.value = value;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			return value.equals(parameterHandler.getParameterAsString(conditionParameter));
		} catch (UndefinedParameterError e) {
			// A condition parameter that is not defined counts as not fulfilled, so the error is
			// not passed on.
			return false;
		}
	}
}
