// Stand-in for the SolreVex Studio core: holds when a parameter's text equals one of the given values.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public class EqualStringCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final String[] types;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
			String... types) {
		super(handler, conditionParameter, becomeMandatory);
		this.types = types;
	}

	@Override
	public boolean isConditionFullfilled() {
		String value;
		try {
			value = parameterHandler.getParameterAsString(conditionParameter);
		} catch (UndefinedParameterError e) {
			return false;
		}
		for (String type : types) {
			if (type.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
