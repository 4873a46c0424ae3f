// Stand-in for the SolreVex Studio core: a setup error naming a parameter that must be set.
package com.solrevex.operator;

import java.util.Collections;

import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;

public class UndefinedParameterSetupError extends SimpleProcessSetupError {

	public UndefinedParameterSetupError(Operator operator, String key) {
		super(Severity.ERROR, operator.getPortOwner(), Collections.singletonList(new ParameterSettingQuickFix(operator, key)),
				"undefined_parameter", key);
	}
}
