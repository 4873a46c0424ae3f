// Stand-in for the SolreVex Studio core: holds when any of its conditions holds.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

public class OrParameterCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final ParameterCondition[] conditions;

	public OrParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition condition : conditions) {
			if (condition.dependencyMet()) {
				return true;
			}
		}
		return false;
	}
}
