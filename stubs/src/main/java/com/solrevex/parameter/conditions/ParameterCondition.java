// Stand-in for the SolreVex Studio core: a condition on another parameter that decides whether a parameter is in force.
package com.solrevex.parameter.conditions;

import java.io.Serializable;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

public abstract class ParameterCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	protected transient ParameterHandler parameterHandler;
	protected String conditionParameter;
	protected boolean becomeMandatory;

	public ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this(parameterHandler, null, becomeMandatory);
	}

	public ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
	}

	public boolean becomeMandatory() {
		return becomeMandatory;
	}

	public ParameterHandler getParameterHandler() {
		return parameterHandler;
	}

	/** Met when the condition holds and the parameter it looks at is itself in force. */
	public boolean dependencyMet() {
		if (parameterHandler == null) {
			return true;
		}
		if (conditionParameter != null) {
			ParameterType type = parameterHandler.getParameters().getParameterType(conditionParameter);
			if (type != null && !type.isDependencyConditionFulfilled()) {
				return false;
			}
		}
		return isConditionFullfilled();
	}

	public abstract boolean isConditionFullfilled();
}
