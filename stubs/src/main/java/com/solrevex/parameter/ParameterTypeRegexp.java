// Stand-in for the SolreVex Studio core: a regular expression parameter.
package com.solrevex.parameter;

public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description) {
		super(key, description, true);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}
}
