// Stand-in for the SolreVex Studio core: several attribute names, joined by '|'.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttributes extends ParameterTypeAttribute {

	private static final long serialVersionUID = 1L;

	public static final String ATTRIBUTE_SEPARATOR_CHARACTER = "|";
	public static final String ATTRIBUTE_SEPARATOR_REGEX = "\\|";

	public ParameterTypeAttributes(String key, String description, InputPort inPort) {
		super(key, description, inPort, true);
	}

	public ParameterTypeAttributes(String key, String description, InputPort inPort, int... valueTypes) {
		super(key, description, inPort, true, valueTypes);
	}

	public ParameterTypeAttributes(String key, String description, InputPort inPort, boolean optional,
			int... valueTypes) {
		super(key, description, inPort, optional, valueTypes);
	}

	public ParameterTypeAttributes(String key, String description, InputPort inPort, boolean optional, boolean expert) {
		this(key, description, inPort, optional);
		setExpert(expert);
	}

	public ParameterTypeAttributes(String key, String description, MetaDataProvider metaDataProvider,
			boolean optional, int... valueTypes) {
		super(key, description, metaDataProvider, optional, valueTypes);
	}
}
