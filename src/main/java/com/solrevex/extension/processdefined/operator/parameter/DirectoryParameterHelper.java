package com.solrevex.extension.processdefined.operator.parameter;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.SingleMacroDefinitionOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a parameter of type {@link ParameterTypeDirectory}.
 *
 */
public class DirectoryParameterHelper extends SingleMacroDefinitionOperator {

	/**
	 * Constructs a new <code>DirectoryParameterHelper</code> with the given description.
	 *
	 * @param description
	 * 		the {@link OperatorDescription} to use
	 */
	public DirectoryParameterHelper(final OperatorDescription description) {
		super(description);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The keys macro and value match those used by the other helpers in this package.
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeString("macro", "The macro name defined by the user.", false, false));
		// The final false makes the directory value a required parameter.
		ParameterTypeDirectory directoryParameterType = new ParameterTypeDirectory("value",
				"The directory macro value defined by the user.", false);
		types.add(directoryParameterType);
		return types;
	}

}
