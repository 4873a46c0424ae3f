// Stand-in for the SolreVex Studio core: requires the attribute named by a parameter in the incoming example set (optionally of a value type).
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

public class AttributeParameterPrecondition extends AbstractPrecondition {

	private final Operator operator;
	private final String parameterName;
	private final int attributeType;

	public AttributeParameterPrecondition(InputPort inport, Operator operator, String parameterName) {
		this(inport, operator, parameterName, Ontology.ATTRIBUTE_VALUE);
	}

	public AttributeParameterPrecondition(InputPort inport, Operator operator, String parameterName, int attributeType) {
		super(inport);
		this.operator = operator;
		this.parameterName = parameterName;
		this.attributeType = attributeType;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		String name;
		try {
			name = operator.getParameterAsString(parameterName);
		} catch (UndefinedParameterError e) {
			return;
		}
		if (name == null || name.isEmpty()) {
			return;
		}
		AttributeMetaData attribute = ((ExampleSetMetaData) metaData).getAttributeByName(name);
		if (attribute == null) {
			createError("missing_attribute", name);
		} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), attributeType)) {
			createError("attribute_has_wrong_type", name, Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attributeType));
		}
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new ExampleSetMetaData();
	}
}
