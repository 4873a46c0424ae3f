// Stand-in for the SolreVex Studio core: requires attributes of given names (fixed or provided) and value type.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.Ontology;

public class AttributeSetPrecondition extends AbstractPrecondition {

	/** Gives the names of the required attributes when the meta data are checked. */
	public abstract static class AttributeNameProvider {

		public abstract String[] getRequiredAttributeNames();
	}

	private final AttributeNameProvider nameProvider;
	private final int typeOfAttributes;
	private final String[] requiredAttributeNames;

	public AttributeSetPrecondition(InputPort inputPort, AttributeNameProvider nameProvider, int typeOfAttributes,
			String... requiredAttributeNames) {
		super(inputPort);
		this.nameProvider = nameProvider;
		this.typeOfAttributes = typeOfAttributes;
		this.requiredAttributeNames = requiredAttributeNames;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		ExampleSetMetaData emd = (ExampleSetMetaData) metaData;
		List<String> names = new ArrayList<>(Arrays.asList(requiredAttributeNames));
		if (nameProvider != null) {
			names.addAll(Arrays.asList(nameProvider.getRequiredAttributeNames()));
		}
		for (String name : names) {
			AttributeMetaData amd = emd.getAttributeByName(name);
			if (amd == null) {
				createError(ProcessSetupError.Severity.ERROR, Collections.emptyList(), "missing_attribute", name);
			} else if (typeOfAttributes != Ontology.ATTRIBUTE_VALUE
					&& !Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), typeOfAttributes)) {
				createError(ProcessSetupError.Severity.ERROR, Collections.emptyList(), "attribute_has_wrong_type", name,
						Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(typeOfAttributes));
			}
		}
	}

	protected void createError(ProcessSetupError.Severity severity, List<? extends QuickFix> fixes, String i18nKey,
			Object... i18nArgs) {
		if (getInputPort() != null) {
			getInputPort().addError(new SimpleMetaDataError(severity, getInputPort(), i18nKey, i18nArgs));
		}
	}

	@Override
	public MetaData getExpectedMetaData() {
		return new ExampleSetMetaData();
	}

	public AttributeSetPrecondition(InputPort inputPort, AttributeNameProvider nameProvider, String... requiredAttributeNames) {
		this(inputPort, nameProvider, Ontology.ATTRIBUTE_VALUE, requiredAttributeNames);
	}

	/** Names the attributes that the given parameters of the handler hold (those that are set). */
	public static AttributeNameProvider getAttributesByParameter(com.solrevex.parameter.ParameterHandler handler,
			String... parameterKeys) {
		return new AttributeNameProvider() {

			@Override
			public String[] getRequiredAttributeNames() {
				List<String> names = new ArrayList<>();
				for (String key : parameterKeys) {
					try {
						String name = handler.getParameterAsString(key);
						if (name != null && !name.isEmpty()) {
							names.add(name);
						}
					} catch (com.solrevex.parameter.UndefinedParameterError e) {
						// not set: nothing required
					}
				}
				return names.toArray(new String[0]);
			}
		};
	}
}
