// Stand-in for the SolreVex Studio core: a long integer parameter with a range.
package com.solrevex.parameter;

public class ParameterTypeLong extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final long min;
	private final long max;
	private Long defaultValue;

	public ParameterTypeLong(String key, String description, long min, long max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue) {
		this(key, description, min, max, defaultValue, false);
	}

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue, boolean expert) {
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

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = (Long) defaultValue;
	}
}
