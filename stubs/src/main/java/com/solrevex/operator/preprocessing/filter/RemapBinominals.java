// Stand-in for the SolreVex Studio core: makes the selected binominal attributes have the given negative and positive values, in that order.
package com.solrevex.operator.preprocessing.filter;

import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

public class RemapBinominals extends AbstractFilteredDataProcessing {

	public static final String PARAMETER_NEGATIVE_VALUE = "negative_value";
	public static final String PARAMETER_POSITIVE_VALUE = "positive_value";

	public RemapBinominals(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String negative = getParameterAsString(PARAMETER_NEGATIVE_VALUE);
		String positive = getParameterAsString(PARAMETER_POSITIVE_VALUE);
		for (Attribute attribute : getSelectedAttributes(exampleSet)) {
			if (!attribute.isNominal()) {
				continue;
			}
			Attribute remapped = AttributeFactory.createAttribute(attribute.getName(), Ontology.BINOMINAL);
			remapped.getMapping().mapString(negative);
			remapped.getMapping().mapString(positive);
			exampleSet.getExampleTable().addAttribute(remapped);
			for (Example example : exampleSet) {
				double value = example.getValue(attribute);
				if (Double.isNaN(value)) {
					example.setValue(remapped, Double.NaN);
					continue;
				}
				String text = attribute.getMapping().mapIndex((int) value);
				if (!text.equals(negative) && !text.equals(positive)) {
					throw new UserError(this, 945, attribute.getName(), text);
				}
				example.setValue(remapped, remapped.getMapping().getIndex(text));
			}
			AttributeRole role = exampleSet.getAttributes().getRole(attribute);
			String specialName = role.isSpecial() ? role.getSpecialName() : null;
			exampleSet.getAttributes().remove(attribute);
			if (specialName != null) {
				exampleSet.getAttributes().setSpecialAttribute(remapped, specialName);
			} else {
				exampleSet.getAttributes().addRegular(remapped);
			}
		}
		return exampleSet;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_NEGATIVE_VALUE, "The negative value.", false));
		types.add(new ParameterTypeString(PARAMETER_POSITIVE_VALUE, "The positive value.", false));
		return types;
	}
}
