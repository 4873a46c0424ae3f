// Stand-in for the SolreVex Studio core: requires an example set, optionally with named attributes of a value type and special roles.
package com.solrevex.operator.ports.metadata;

import java.util.Collections;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.operator.ports.quickfix.QuickFixSupplier;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

public class ExampleSetPrecondition extends AbstractPrecondition {

	private final String[] requiredAttributes;
	private final int allowedValueType;
	private final String[] requiredSpecials;

	public ExampleSetPrecondition(InputPort inputPort) {
		this(inputPort, new String[0], Ontology.ATTRIBUTE_VALUE, new String[0]);
	}

	public ExampleSetPrecondition(InputPort inputPort, int allowedValueType, String... requiredSpecials) {
		this(inputPort, new String[0], allowedValueType, requiredSpecials);
	}

	public ExampleSetPrecondition(InputPort inputPort, String[] requiredAttributes, int allowedValueType,
			String... requiredSpecials) {
		super(inputPort);
		this.requiredAttributes = requiredAttributes;
		this.allowedValueType = allowedValueType;
		this.requiredSpecials = requiredSpecials;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (!optional)
			createError("input_missing", getInputPort().getSpec());
			return;
		}
		if (!(metaData instanceof ExampleSetMetaData)) {
			createError("expected", "ExampleSet", metaData.getObjectClass().getSimpleName());
			return;
		}
		ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
		for (String name : requiredAttributes) {
			AttributeMetaData amd = emd.getAttributeByName(name);
			if (amd == null) {
				createError("missing_attribute", name);
			} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), allowedValueType)) {
				createError("attribute_has_wrong_type", name, Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(allowedValueType));
			}
		}
		if (requiredAttributes.length == 0 && allowedValueType != Ontology.ATTRIBUTE_VALUE) {
			for (AttributeMetaData amd : emd.getAllAttributes()) {
				if (!amd.isSpecial() && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), allowedValueType)) {
					createError("attribute_has_wrong_type", amd.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(allowedValueType));
				}
			}
		}
		for (String special : requiredSpecials) {
			if (emd.getAttributeByRole(special) == null) {
				QuickFix fix = QuickFixSupplier.getSetRoleQuickFix(getInputPort(), special, "change_attribute_role", special);
				if (fix == null) {
					createError("special_missing", special);
				} else {
					getInputPort().addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, getInputPort(),
							Collections.singletonList(fix), "special_missing", special));
				}
			}
		}
		try {
			makeAdditionalChecks(emd);
		} catch (UndefinedParameterError e) {
			// a parameter the check needs is not set yet: nothing to check
		}
	}

	/** Further checks, for subclasses. */
	public void makeAdditionalChecks(ExampleSetMetaData metaData) throws UndefinedParameterError {}

	@Override
	public MetaData getExpectedMetaData() {
		return new ExampleSetMetaData();
	}

	private boolean optional;

	/** An optional input may stay unconnected without an error. */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}
}
