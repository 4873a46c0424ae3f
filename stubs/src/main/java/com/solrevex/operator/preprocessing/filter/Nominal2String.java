// Stand-in for the SolreVex Studio core: turns the selected nominal attributes into text attributes.
package com.solrevex.operator.preprocessing.filter;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class Nominal2String extends AbstractFilteredDataProcessing {

	public Nominal2String(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		return retype(exampleSet, attribute -> attribute.isNominal(), attribute -> Ontology.STRING,
				(old, value, text) -> text);
	}
}
