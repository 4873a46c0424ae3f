// Stand-in for the SolreVex Studio core: the name of one attribute, chosen from an input's meta data.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.Ontology;

public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient MetaDataProvider metaDataProvider;
	private final int[] allowedValueTypes;

	public ParameterTypeAttribute(String key, String description, InputPort inPort) {
		this(key, description, inPort, false);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, int... valueTypes) {
		this(key, description, inPort, false, valueTypes);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional) {
		this(key, description, inPort, optional, Ontology.ATTRIBUTE_VALUE);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional, boolean expert) {
		this(key, description, inPort, optional, Ontology.ATTRIBUTE_VALUE);
		setExpert(expert);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional,
			int... valueTypes) {
		this(key, description, inPort == null ? null : (MetaDataProvider) inPort::getMetaData, optional, valueTypes);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional, boolean expert,
			int... valueTypes) {
		this(key, description, inPort, optional, valueTypes);
		setExpert(expert);
	}

	public ParameterTypeAttribute(String key, String description, MetaDataProvider metaDataProvider, boolean optional,
			int... valueTypes) {
		super(key, description, optional);
		this.metaDataProvider = metaDataProvider;
		this.allowedValueTypes = valueTypes.length == 0 ? new int[] { Ontology.ATTRIBUTE_VALUE } : valueTypes;
	}

	public MetaDataProvider getMetaDataProvider() {
		return metaDataProvider;
	}

	/** The meta data at the input, or null. */
	public com.solrevex.operator.ports.metadata.MetaData getMetaData() {
		return metaDataProvider == null ? null : metaDataProvider.getMetaData();
	}

	/** The names of the input's attributes of the allowed value types. */
	public java.util.Vector<String> getAttributeNames() {
		java.util.Vector<String> names = new java.util.Vector<>();
		if (getMetaData() instanceof com.solrevex.operator.ports.metadata.ExampleSetMetaData emd) {
			for (com.solrevex.operator.ports.metadata.AttributeMetaData amd : emd.getAllAttributes()) {
				for (int type : allowedValueTypes) {
					if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(amd.getValueType(), type)) {
						names.add(amd.getName());
						break;
					}
				}
			}
		}
		return names;
	}
}
