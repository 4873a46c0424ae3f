// Stand-in for the SolreVex Studio core: holds when a boolean parameter has the given value.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class BooleanParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
			boolean conditionValue) {
		super(handler, conditionParameter, becomeMandatory);
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		return parameterHandler.getParameterAsBoolean(conditionParameter) == conditionValue;
	}
}
