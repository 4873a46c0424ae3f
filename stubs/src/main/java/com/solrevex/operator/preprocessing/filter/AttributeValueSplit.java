// Stand-in for the SolreVex Studio core: splits the values of the selected nominal attributes at the split pattern into new attributes "name_1", "name_2", ... (the originals removed).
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
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

public class AttributeValueSplit extends AbstractFilteredDataProcessing {

	public AttributeValueSplit(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String pattern = getParameterAsString("split_pattern");
		List<Attribute> split = new ArrayList<>();
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (attribute.isNominal()) {
				split.add(attribute);
			}
		}
		Set<String> removed = new HashSet<>();
		split.forEach(attribute -> removed.add(attribute.getName()));
		ExampleSet result = copy(exampleSet, removed, example -> true);
		for (Attribute attribute : split) {
			List<String[]> parts = new ArrayList<>();
			int width = 0;
			for (Example example : exampleSet) {
				String[] pieces = Double.isNaN(example.getValue(attribute)) ? new String[0]
						: example.getValueAsString(attribute).split(pattern);
				parts.add(pieces);
				width = Math.max(width, pieces.length);
			}
			for (int i = 0; i < width; i++) {
				Attribute part = AttributeFactory.createAttribute(attribute.getName() + "_" + (i + 1), Ontology.NOMINAL);
				List<Double> values = new ArrayList<>();
				for (String[] pieces : parts) {
					values.add(i < pieces.length ? part.getMapping().mapString(pieces[i]) : Double.NaN);
				}
				result = AttributeCopy.addColumn(result, part, values);
			}
		}
		return result;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString("split_pattern", "A regular expression to split at.", ","));
		return types;
	}
}
