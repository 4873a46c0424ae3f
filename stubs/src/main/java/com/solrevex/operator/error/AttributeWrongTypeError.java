// Stand-in for the SolreVex Studio core: an attribute has a value type the operator cannot use.
package com.solrevex.operator.error;

import java.util.Arrays;
import java.util.stream.Collectors;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

public class AttributeWrongTypeError extends UserError {

	private static final long serialVersionUID = 1L;

	public AttributeWrongTypeError(Operator operator, Attribute attribute, int... expectedTypes) {
		super(operator, 120, attribute.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()),
				Arrays.stream(expectedTypes).mapToObj(Ontology.ATTRIBUTE_VALUE_TYPE::mapIndex).collect(Collectors.joining(", ")));
	}
}
