// Stand-in for the SolreVex Studio core: turns the selected nominal attributes with at most two values into binominal ones.
package com.solrevex.operator.preprocessing.filter;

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
		return retype(exampleSet, attribute -> attribute.isNominal() && attribute.getMapping().size() <= 2, attribute -> Ontology.BINOMINAL,
				(old, value, text) -> text);
	}
}
