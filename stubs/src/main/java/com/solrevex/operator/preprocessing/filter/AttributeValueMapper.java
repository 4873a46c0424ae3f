// Stand-in for the SolreVex Studio core: replaces values of the selected nominal attributes by the value_mappings (old value, new value).
package com.solrevex.operator.preprocessing.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

public class AttributeValueMapper extends AbstractFilteredDataProcessing {

	public static final String PARAMETER_VALUE_MAPPINGS = "value_mappings";

	public AttributeValueMapper(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, String> mappings = new HashMap<>();
		for (String[] pair : getParameterList(PARAMETER_VALUE_MAPPINGS)) {
			mappings.put(pair[0], pair[1]);
		}
		return retype(exampleSet, attribute -> attribute.isNominal(), attribute -> attribute.getValueType(),
				(old, value, text) -> text == null ? null : mappings.getOrDefault(text, text));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_VALUE_MAPPINGS, "The old values and their new values.",
				new ParameterTypeString("old_values", "The old value."), new ParameterTypeString("new_value", "The new value.")));
		return types;
	}
}
