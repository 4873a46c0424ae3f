package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator helping to define boolean parameters for custom operators.
 *
 */
public class BooleanParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * Constructs a new <code>BooleanParameterHelper</code> with the given description.
	 *
	 * @param description
	 * 		the {@link OperatorDescription} to use
	 */
	public BooleanParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		// The macro name is required and is not an expert parameter.
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The value defaults to true and is not an expert parameter.
		types.add(new ParameterTypeBoolean("value", "The boolean macro value defined by the user.", true, false));
		return types;
	}

}
