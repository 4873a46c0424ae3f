// Stand-in for the SolreVex Studio core: sorts the examples by one attribute, increasing or decreasing (missing values last; nominal values by their text).
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SortedExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;

public class Sorting extends AbstractDataProcessing {

	public static final String PARAMETER_ATTRIBUTE_NAME = "attribute_name";
	public static final String PARAMETER_SORTING_DIRECTION = "sorting_direction";

	public Sorting(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String name = getParameterAsString(PARAMETER_ATTRIBUTE_NAME);
		Attribute attribute = exampleSet.getAttributes().get(name);
		if (attribute == null) {
			throw new UserError(this, "missing_attribute", name);
		}
		boolean decreasing = SortedExampleSet.SORTING_DIRECTIONS[1].equals(getParameterAsString(PARAMETER_SORTING_DIRECTION))
				|| "1".equals(getParameterAsString(PARAMETER_SORTING_DIRECTION));
		List<Example> examples = new ArrayList<>();
		exampleSet.forEach(examples::add);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < examples.size(); i++) {
			order.add(i);
		}
		Comparator<Integer> byValue = attribute.isNominal()
				? Comparator.comparing(i -> examples.get(i).getValueAsString(attribute))
				: Comparator.comparingDouble(i -> examples.get(i).getValue(attribute));
		if (decreasing) {
			byValue = byValue.reversed();
		}
		Comparator<Integer> missingLast = Comparator.comparing(i -> Double.isNaN(examples.get(i).getValue(attribute)));
		order.sort(missingLast.thenComparing(byValue));
		return copyRows(exampleSet, order);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_ATTRIBUTE_NAME, "The attribute to sort by.", false));
		types.add(new ParameterTypeCategory(PARAMETER_SORTING_DIRECTION, "The direction.",
				SortedExampleSet.SORTING_DIRECTIONS, 0));
		return types;
	}
}
