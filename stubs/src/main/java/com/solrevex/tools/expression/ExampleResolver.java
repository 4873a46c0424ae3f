// Stand-in for the SolreVex Studio core: the attributes of an example set as the variables of an expression (their values per row).
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.belt.expression.DynamicResolver;
import com.solrevex.tools.belt.expression.ExpressionType;

public class ExampleResolver implements DynamicResolver {

	private final ExampleSet exampleSet;

	public ExampleResolver(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	public List<String> getAttributeNames() {
		List<String> names = new ArrayList<>();
		exampleSet.getAttributes().allAttributes().forEachRemaining(attribute -> names.add(attribute.getName()));
		return names;
	}

	@Override
	public ExpressionType getVariableType(String name) {
		Attribute attribute = exampleSet.getAttributes().get(name);
		if (attribute == null) {
			return null;
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
			return ExpressionType.INSTANT;
		}
		if (attribute.isNominal()) {
			return ExpressionType.STRING;
		}
		return attribute.getValueType() == Ontology.INTEGER ? ExpressionType.INTEGER : ExpressionType.DOUBLE;
	}

	@Override
	public Object getValue(String name, int row) {
		Attribute attribute = exampleSet.getAttributes().get(name);
		double value = exampleSet.getExample(row).getValue(attribute);
		if (Double.isNaN(value)) {
			return attribute.isNominal() ? null : Double.NaN;
		}
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.DATE_TIME)) {
			return java.time.Instant.ofEpochMilli((long) value);
		}
		return attribute.isNominal() ? exampleSet.getExample(row).getValueAsString(attribute) : (Object) value;
	}
}
