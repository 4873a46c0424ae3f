// Stand-in for the SolreVex Studio core: an integer parameter with a range.
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final int min;
	private final int max;
	private Integer defaultValue;

	public ParameterTypeInt(String key, String description, int min, int max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max, defaultValue, false);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		super(key, description);
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
		setExpert(expert);
	}

	@Override
	public double getMinValue() {
		return min;
	}

	@Override
	public double getMaxValue() {
		return max;
	}

	public int getMinValueInt() {
		return min;
	}

	public int getMaxValueInt() {
		return max;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = (Integer) defaultValue;
	}

	@Override
	public String getRange() {
		return "integer; " + min + "-" + max;
	}
}
