// Stand-in for the SolreVex Studio core: holds when a parameter's text equals none of the given values.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class NonEqualStringCondition extends EqualStringCondition {

	private static final long serialVersionUID = 1L;

	public NonEqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
			String... types) {
		super(handler, conditionParameter, becomeMandatory, types);
	}

	@Override
	public boolean isConditionFullfilled() {
		return !super.isConditionFullfilled();
	}
}
