// Stand-in for the SolreVex Studio core: adds a copy of an attribute under a new name at the end.
package com.solrevex.operator.preprocessing.filter;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.preprocessing.AbstractDataProcessing;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

public class AttributeCopy extends AbstractDataProcessing {

	public AttributeCopy(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		String name = getParameterAsString("attribute_name");
		Attribute source = exampleSet.getAttributes().get(name);
		if (source == null) {
			throw new UserError(this, "missing_attribute", name);
		}
		ExampleSet result = copy(exampleSet, java.util.Set.of(), example -> true);
		Attribute copy = AttributeFactory.createAttribute(getParameterAsString("new_name"), source.getValueType());
		if (source.isNominal()) {
			copy.setMapping((NominalMapping) source.getMapping().clone());
		}
		List<Double> values = new ArrayList<>();
		for (Example example : exampleSet) {
			values.add(example.getValue(source));
		}
		return addColumn(result, copy, values);
	}

	/** The example set with the column added at the end, its values in row order. */
	public static ExampleSet addColumn(ExampleSet exampleSet, Attribute column, List<Double> values) {
		List<Attribute> attributes = new ArrayList<>();
		exampleSet.getAttributes().allAttributes().forEachRemaining(attributes::add);
		java.util.Map<Attribute, String> roles = new java.util.LinkedHashMap<>();
		exampleSet.getAttributes().allAttributeRoles().forEachRemaining(role -> {
			if (role.isSpecial()) {
				roles.put(role.getAttribute(), role.getSpecialName());
			}
		});
		List<Attribute> all = new ArrayList<>(attributes);
		all.add(column);
		com.solrevex.example.utils.ExampleSetBuilder builder = com.solrevex.example.utils.ExampleSets.from(all).withRoles(roles);
		int row = 0;
		for (Example example : exampleSet) {
			double[] data = new double[all.size()];
			for (int i = 0; i < attributes.size(); i++) {
				data[i] = example.getValue(attributes.get(i));
			}
			data[attributes.size()] = values.get(row++);
			builder.addRow(data);
		}
		return builder.build();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString("attribute_name", "The attribute to copy.", false));
		types.add(new ParameterTypeString("new_name", "The name of the copy.", false));
		return types;
	}
}
