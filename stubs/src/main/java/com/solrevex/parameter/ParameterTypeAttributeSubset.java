// Stand-in for the SolreVex Studio core: a set of attribute names (joined by '|'), chosen from an input's meta data.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttributeSubset extends ParameterTypeAttribute {

	private static final long serialVersionUID = 1L;

	public ParameterTypeAttributeSubset(String key, String description, InputPort inPort) {
		super(key, description, inPort);
	}

	public ParameterTypeAttributeSubset(String key, String description, InputPort inPort, boolean optional) {
		super(key, description, inPort, optional);
	}

	public ParameterTypeAttributeSubset(String key, String description, MetaDataProvider metaDataProvider,
			boolean optional, int... valueTypes) {
		super(key, description, metaDataProvider, optional, valueTypes);
	}
}
