// Stand-in for the SolreVex Studio core: turns the selected nominal attributes with at most two values into binominal ones.
package com.solrevex.operator.preprocessing.filter;

import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class NominalToBinominal extends AbstractFilteredDataProcessing {

	public NominalToBinominal(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		Map<String, Integer> types = new HashMap<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (attribute.isNominal() && attribute.getMapping().size() <= 2) {
				types.put(attribute.getName(), Ontology.BINOMINAL);
			}
		}
		return rebuild(exampleSet, types, Map.of(), Map.of(), (old, value, text) -> text);
	}
}
