// Stand-in for the SolreVex Studio core: turns the selected numerical columns into real ones.
package com.solrevex.operator.preprocessing.filter;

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
		return retype(exampleSet, attribute -> attribute.isNumerical(), attribute -> Ontology.REAL,
				(old, value, text) -> value);
	}
}
