// Stand-in for the SolreVex Studio core: a true/false parameter.
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private boolean defaultValue;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		this(key, description, defaultValue, false);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		super(key, description);
		this.defaultValue = defaultValue;
		setExpert(expert);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = (Boolean) defaultValue;
	}
}
