// Stand-in for the SolreVex Studio core: a text parameter with suggested values (free values allowed by default).
package com.solrevex.parameter;

public class ParameterTypeStringCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private String[] values;
	private String defaultValue;
	private boolean editable;

	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, null, true);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		this(key, description, values, defaultValue, true);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue,
			boolean editable) {
		super(key, description);
		this.values = values;
		this.defaultValue = defaultValue;
		this.editable = editable;
		setOptional(defaultValue != null);
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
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
