/*
 * Defines a floating-point macro and records optional min and max bounds that a process-defined
 * operator applies to its own double parameter. createCustomParameter reads those bounds and
 * builds a plain double parameter that keeps the original key and description.
 */
package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

public class DoubleParameterHelper extends SingleMacroDefinitionOperator {

    public static final String PARAMETER_MIN = "min";
    public static final String PARAMETER_MAX = "max";

	/**
	 * Constructor.
	 *
	 * @param description the description
	 */
	public DoubleParameterHelper(OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// Value, min and max all accept the full range including infinities and are optional, so
		// none of them restricts the others while editing.
		types.add(new ParameterTypeDouble("value", "The double macro value defined by the user.", Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, true));
        types.add(new ParameterTypeDouble(PARAMETER_MIN, "The minimal value for the custom parameter.", Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, true));
        types.add(new ParameterTypeDouble(PARAMETER_MAX, "The maximal value for the custom parameter.", Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY, true));
		return types;
	}

    /**
     * Replaces the dynamic parameter created by this operator by a static parameter with the configured bounds.
     *
     * @param parameterType the dynamic parameter created by this operator
     * @return the static parameter to use in the process-defined operator.
     */
    public ParameterType createCustomParameter(ParameterType parameterType) {
        // An unset bound widens to infinity on its side, so an operator with neither bound set
        // yields an unbounded parameter.
        double min;
        try {
            min = getParameterAsDouble(PARAMETER_MIN);
        } catch (UndefinedParameterError e) {
            min = Double.NEGATIVE_INFINITY;
        }
        double max;
        try {
            max = getParameterAsDouble(PARAMETER_MAX);
        } catch (UndefinedParameterError e) {
            max = Double.POSITIVE_INFINITY;
        }
        // The bounds are passed exactly as read, without reordering or clamping.
        return new ParameterTypeDouble(parameterType.getKey(), parameterType.getDescription(), min,
                max);
    }
}
