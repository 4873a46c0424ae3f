// Stand-in for the SolreVex Studio core: holds when a category parameter's index is one of the given ones.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public class EqualTypeCondition extends ParameterCondition {

	private static final long serialVersionUID = 1L;

	private final int[] fulfillingOptions;

	public EqualTypeCondition(ParameterHandler handler, String conditionParameter, String[] options,
			boolean becomeMandatory, int... fulfillingOptions) {
		super(handler, conditionParameter, becomeMandatory);
		this.fulfillingOptions = fulfillingOptions;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			int index = parameterHandler.getParameterAsInt(conditionParameter);
			for (int option : fulfillingOptions) {
				if (option == index) {
					return true;
				}
			}
		} catch (UndefinedParameterError e) {
			return false;
		}
		return false;
	}
}
