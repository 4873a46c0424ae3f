// Stand-in for the SolreVex Studio core: a fix that sets an operator parameter (to a given value, where one is given).
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.Operator;

public class ParameterSettingQuickFix implements QuickFix {

	private final Operator operator;
	private final String parameterKey;
	private final String value;

	/** A fix that asks the user for the parameter's value; here it leaves the parameter as it is. */
	public ParameterSettingQuickFix(Operator operator, String parameterKey) {
		this(operator, parameterKey, null);
	}

	public ParameterSettingQuickFix(Operator operator, String parameterKey, String value) {
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.value = value;
	}

	/** A fix setting the parameter to the value, labelled by the GUI text of the key (the label is not shown here). */
	public ParameterSettingQuickFix(Operator operator, String parameterKey, String i18nKey, String value) {
		this(operator, parameterKey, value);
	}

	@Override
	public void apply() {
		if (value != null) {
			operator.setParameter(parameterKey, value);
		}
	}

	@Override
	public int getRating() {
		return MAX_RATING;
	}

	@Override
	public String toString() {
		return "Set parameter " + parameterKey + (value == null ? "" : " to " + value);
	}
}
