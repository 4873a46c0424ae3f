// Stand-in for the SolreVex Studio core: turns the selected numerical columns into nominal ones, each number by its text.
package com.solrevex.operator.preprocessing.filter;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class NumericToPolynominal extends AbstractFilteredDataProcessing {

	public NumericToPolynominal(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		return retype(exampleSet, attribute -> attribute.isNumerical(), attribute -> Ontology.POLYNOMINAL,
				(old, value, text) -> value == Math.rint(value) && !Double.isInfinite(value) ? String.valueOf((long) value) : String.valueOf(value));
	}
}
