// Stand-in for the SolreVex Studio core: a parameter holding one value.
package com.solrevex.parameter;

public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	public ParameterTypeSingle(String key, String description) {
		super(key, description);
	}
}
