// Stand-in for the SolreVex Studio core: holds when all of its conditions hold.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class AndParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final ParameterCondition[] conditions;

	public AndParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition condition : conditions) {
			if (!condition.dependencyMet()) {
				return false;
			}
		}
		return true;
	}
}
