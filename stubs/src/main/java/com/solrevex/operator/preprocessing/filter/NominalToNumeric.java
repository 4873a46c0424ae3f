// Stand-in for the SolreVex Studio core: dummy coding: each selected nominal attribute becomes one 0/1 attribute per value ("name = value"), the new ones at the end.
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.Ontology;

public class NominalToNumeric extends AbstractFilteredDataProcessing {

	public NominalToNumeric(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		List<Attribute> nominal = new ArrayList<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (attribute.isNominal()) {
				nominal.add(attribute);
			}
		}
		Set<String> removed = new HashSet<>();
		nominal.forEach(attribute -> removed.add(attribute.getName()));
		ExampleSet result = copy(exampleSet, removed, example -> true);
		for (Attribute attribute : nominal) {
			for (String value : attribute.getMapping().getValues()) {
				Attribute dummy = AttributeFactory.createAttribute(attribute.getName() + " = " + value, Ontology.INTEGER);
				List<Double> values = new ArrayList<>();
				for (Example example : exampleSet) {
					double index = example.getValue(attribute);
					values.add(Double.isNaN(index) ? Double.NaN : value.equals(example.getValueAsString(attribute)) ? 1 : 0);
				}
				result = AttributeCopy.addColumn(result, dummy, values);
			}
		}
		return result;
	}
}
