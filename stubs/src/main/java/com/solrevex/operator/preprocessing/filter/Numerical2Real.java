// Stand-in for the SolreVex Studio core: turns the selected numerical columns into real ones.
package com.solrevex.operator.preprocessing.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class Numerical2Real extends AbstractFilteredDataProcessing {

	public Numerical2Real(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, Integer> types = new HashMap<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (attribute.isNumerical()) {
				types.put(attribute.getName(), Ontology.REAL);
			}
		}
		return rebuild(exampleSet, types, Map.of(), Map.of(), (old, value, text) -> value);
	}
}
