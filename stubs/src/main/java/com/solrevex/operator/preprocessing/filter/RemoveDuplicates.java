// Stand-in for the SolreVex Studio core: keeps the first of the examples that agree on the selected attributes (missing values agree only where treated as duplicates).
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

public class RemoveDuplicates extends AbstractFilteredDataProcessing {

	public RemoveDuplicates(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> attributes = new ArrayList<>(getSelectedAttributes(exampleSet));
		boolean missingsAreDuplicates = getParameterAsBoolean("treat_missing_values_as_duplicates");
		Set<List<String>> seen = new HashSet<>();
		List<Integer> kept = new ArrayList<>();
		int row = 0;
		for (Example example : exampleSet) {
			List<String> key = new ArrayList<>();
			boolean hasMissing = false;
			for (Attribute attribute : attributes) {
				double value = example.getValue(attribute);
				hasMissing |= Double.isNaN(value);
				key.add(Double.isNaN(value) ? null : example.getValueAsString(attribute));
			}
			if ((hasMissing && !missingsAreDuplicates) || seen.add(key)) {
				kept.add(row);
			}
			row++;
		}
		return copyRows(exampleSet, kept);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean("treat_missing_values_as_duplicates", "Missing values agree with each other.",
				false));
		return types;
	}
}
