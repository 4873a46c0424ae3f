package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * Operator helping to define attribute parameters for custom operators.
 *
 */
public class AttributeParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * Constructs a new <code>AttributeParameterHelper</code> with the given description.
	 *
	 * @param description
	 * 		the {@link OperatorDescription} to use
	 */
	public AttributeParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Every helper in this package uses the same two keys, macro and value, for the macro name
		// and its value.
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The attribute choices come from the meta data at this helper's first input port, so that
		// port must exist when the parameter types are built.
		types.add(new ParameterTypeAttribute("value", "The attribute name macro value defined by the user.",
				this.getInputPorts().getPortByIndex(0)));
		return types;
	}

}
