// Stand-in for the SolreVex Studio core: a parameter naming a configurable (a predefined connection) of one type.
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterTypeString;

public class ParameterTypeConfigurable extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String typeId;

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description, true);
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}
}
