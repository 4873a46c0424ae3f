// Stand-in for the SolreVex Studio core: replaces what the regular expression replace_what matches in the nominal values of the selected attributes by replace_by.
package com.solrevex.operator.preprocessing.filter;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class AttributeValueReplace extends AbstractFilteredDataProcessing {

	public static final String PARAMETER_REPLACE_WHAT = "replace_what";
	public static final String PARAMETER_REPLACE_BY = "replace_by";

	public AttributeValueReplace(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String what = getParameterAsString(PARAMETER_REPLACE_WHAT);
		String by = isParameterSet(PARAMETER_REPLACE_BY) ? getParameterAsString(PARAMETER_REPLACE_BY) : "";
		return retype(exampleSet, attribute -> attribute.isNominal(), attribute -> attribute.getValueType(),
				(old, value, text) -> {
			String replaced = text.replaceAll(what, by);
			return replaced.isEmpty() ? null : replaced;
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_REPLACE_WHAT, "A regular expression.", false));
		types.add(new ParameterTypeString(PARAMETER_REPLACE_BY, "The replacement.", true));
		return types;
	}
}
