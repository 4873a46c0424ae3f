// Stand-in for the SolreVex Studio core: turns the selected nominal columns holding numbers into real ones; a text that is no number becomes missing.
package com.solrevex.operator.preprocessing.filter;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class NominalNumbers2Numerical extends AbstractFilteredDataProcessing {

	public static final String[] UNPARSABLE_VALUES_HANDLING_METHOD = { "fail", "skip attribute", "change to missing" };

	public NominalNumbers2Numerical(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		return retype(exampleSet, attribute -> attribute.isNominal(), attribute -> Ontology.REAL,
				(old, value, text) -> parse(text));
	}

	private static Double parse(String text) {
		try {
			return Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
