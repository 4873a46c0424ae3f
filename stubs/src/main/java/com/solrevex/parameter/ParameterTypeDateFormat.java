// Stand-in for the SolreVex Studio core: a parameter holding a date format pattern.
package com.solrevex.parameter;

public class ParameterTypeDateFormat extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDateFormat(String key, String description, String defaultValue, boolean expert) {
		super(key, description, defaultValue, expert);
	}
}
