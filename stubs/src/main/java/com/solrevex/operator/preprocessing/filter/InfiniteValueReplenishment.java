// Stand-in for the SolreVex Studio core: replaces infinite values of the selected numerical attributes (positive, negative or both) by missing values or by a value.
package com.solrevex.operator.preprocessing.filter;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;

public class InfiniteValueReplenishment extends AbstractFilteredDataProcessing {

	public static final String[] WHAT = { "none", "positive_infinity", "negative_infinity" };
	public static final String[] REPLENISHMENT = { "none", "missing", "value" };

	public InfiniteValueReplenishment(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String what = getParameterAsString("replenish_what");
		boolean positive = !WHAT[2].equals(what);
		boolean negative = !WHAT[1].equals(what);
		Double replacement = REPLENISHMENT[2].equals(getParameterAsString("default"))
				? getParameterAsDouble("replenishment_value") : null;
		return retype(exampleSet, attribute -> attribute.isNumerical(), attribute -> attribute.getValueType(),
				(old, value, text) -> {
					boolean replace = value == Double.POSITIVE_INFINITY && positive
							|| value == Double.NEGATIVE_INFINITY && negative;
					return replace ? replacement : Double.valueOf(value);
				});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory("replenish_what", "Which infinite values.", WHAT, 0));
		types.add(new ParameterTypeCategory("default", "What they become.", REPLENISHMENT, 1));
		types.add(new ParameterTypeDouble("replenishment_value", "The value.", -Double.MAX_VALUE, Double.MAX_VALUE, 0.0));
		return types;
	}
}
