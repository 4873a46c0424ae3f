// Stand-in for the SolreVex Studio core: a free text parameter.
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private String defaultValue;

	public ParameterTypeString(String key, String description) {
		this(key, description, true);
	}

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, description);
		this.defaultValue = defaultValue;
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = (String) defaultValue;
	}
}
