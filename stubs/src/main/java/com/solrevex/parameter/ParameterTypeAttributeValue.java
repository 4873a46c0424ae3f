// Stand-in for the SolreVex Studio core: a list of (attribute of an input's data, one of its values) pairs.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttributeValue extends ParameterTypeList {

	private static final long serialVersionUID = 1L;

	public ParameterTypeAttributeValue(String key, String description, InputPort inputPort) {
		super(key, description, new ParameterTypeAttribute("attribute", "The attribute.", inputPort, false),
				new ParameterTypeString("value", "The value of the attribute.", false));
	}
}
