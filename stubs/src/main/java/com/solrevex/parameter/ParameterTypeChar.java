// Stand-in for the SolreVex Studio core: a single character.
package com.solrevex.parameter;

public class ParameterTypeChar extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private Character defaultValue;

	public ParameterTypeChar(String key, String description) {
		super(key, description);
		setOptional(false);
	}

	public ParameterTypeChar(String key, String description, char defaultValue, boolean expert) {
		this(key, description);
		this.defaultValue = defaultValue;
		setExpert(expert);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = (Character) defaultValue;
	}
}
