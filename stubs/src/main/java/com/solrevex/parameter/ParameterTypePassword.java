// Stand-in for the SolreVex Studio core: a parameter holding a secret text.
package com.solrevex.parameter;

public class ParameterTypePassword extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypePassword(String key, String description) {
		super(key, description, true);
	}
}
