// Stand-in for the SolreVex Studio core: a parameter shown only when the operator runs at the given version.
package com.solrevex.parameter.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorVersion;

public class EqualOperatorVersionCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final transient Operator operator;
	private final OperatorVersion version;

	public EqualOperatorVersionCondition(Operator operator, OperatorVersion version) {
		super(operator, false);
		this.operator = operator;
		this.version = version;
	}

	@Override
	public boolean isConditionFullfilled() {
		return operator.getCompatibilityLevel().compareTo(version) == 0;
	}
}
