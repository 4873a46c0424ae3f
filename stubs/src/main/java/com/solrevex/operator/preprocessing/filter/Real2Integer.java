// Stand-in for the SolreVex Studio core: turns the selected real columns into integer ones, rounding or cutting off the fraction.
package com.solrevex.operator.preprocessing.filter;

import java.util.List;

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
		boolean round = getParameterAsBoolean(PARAMETER_ROUND);
		return retype(exampleSet, attribute -> attribute.isNumerical(), attribute -> Ontology.INTEGER,
				(old, value, text) -> round ? (double) Math.round(value) : (double) (long) value);
	}

	@Override
	public List<com.solrevex.parameter.ParameterType> getParameterTypes() {
		List<com.solrevex.parameter.ParameterType> types = super.getParameterTypes();
		types.add(new com.solrevex.parameter.ParameterTypeBoolean(PARAMETER_ROUND, "Round the values instead of cutting off the fraction.", false));
		return types;
	}
}
