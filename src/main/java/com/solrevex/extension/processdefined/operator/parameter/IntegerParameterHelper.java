/*
 * Defines an integer macro with optional min and max bounds that a process-defined operator
 * applies to its own integer parameter. createCustomParameter reads the bounds, falling back to
 * the full int range, and builds a plain integer parameter that keeps the original key and
 * description.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

public class IntegerParameterHelper extends SingleMacroDefinitionOperator {

    public static final String PARAMETER_MIN = "min";
    public static final String PARAMETER_MAX = "max";

	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public IntegerParameterHelper(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
        // Value, min and max are all optional, span the full int range and are marked non-expert.
        ParameterTypeInt parameterTypeInt = new ParameterTypeInt("value", "The integer macro value defined by the user.", Integer.MIN_VALUE,
                Integer.MAX_VALUE, true);
		parameterTypeInt.setExpert(false);
		types.add(parameterTypeInt);
		// Reassigning the local variable does not disturb the list, which already holds the
		// previous instance.
		parameterTypeInt = new ParameterTypeInt(PARAMETER_MIN, "The minimal value for the custom parameter.", Integer.MIN_VALUE,
                Integer.MAX_VALUE, true);
        parameterTypeInt.setExpert(false);
        types.add(parameterTypeInt);
		parameterTypeInt =new ParameterTypeInt(PARAMETER_MAX, "The maximal value for the custom parameter.", Integer.MIN_VALUE,
                Integer.MAX_VALUE, true);
        parameterTypeInt.setExpert(false);
        types.add(parameterTypeInt);
		return types;
	}

    /**
     * Replaces the dynamic parameter created by this operator by a static parameter with the configured bounds.
     *
     * @param parameterType the dynamic parameter created by this operator
     * @return the static parameter to use in the process-defined operator.
     */
    public ParameterType createCustomParameter(ParameterType parameterType) {
        // An unset bound falls back to the widest int on its side, so with neither bound set the
        // resulting parameter accepts anything from Integer.MIN_VALUE to Integer.MAX_VALUE.
        int min;
        try {
            min = getParameterAsInt(PARAMETER_MIN);
        } catch (UndefinedParameterError e) {
            min = Integer.MIN_VALUE;
        }
        int max;
        try {
            max = getParameterAsInt(PARAMETER_MAX);
        } catch (UndefinedParameterError e) {
            max = Integer.MAX_VALUE;
        }
        return new ParameterTypeInt(parameterType.getKey(), parameterType.getDescription(), min,
                max);
    }
}
