// Stand-in for the SolreVex Studio core: turns the selected real columns into integer ones, rounding or cutting off the fraction.
package com.solrevex.operator.preprocessing.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class Real2Integer extends AbstractFilteredDataProcessing {

	public static final String PARAMETER_ROUND = "round_values";

	public Real2Integer(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, Integer> types = new HashMap<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (attribute.isNumerical()) {
				types.put(attribute.getName(), Ontology.INTEGER);
			}
		}
		boolean round = getParameterAsBoolean(PARAMETER_ROUND);
		return rebuild(exampleSet, types, Map.of(), Map.of(), (old, value, text) -> round ? (double) Math.round(value) : (double) (long) value);
	}

	@Override
	public List<com.solrevex.parameter.ParameterType> getParameterTypes() {
		List<com.solrevex.parameter.ParameterType> types = super.getParameterTypes();
		types.add(new com.solrevex.parameter.ParameterTypeBoolean(PARAMETER_ROUND, "Round the values instead of cutting off the fraction.", false));
		return types;
	}
}
