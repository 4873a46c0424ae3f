// Stand-in for the SolreVex Studio core: a real-number parameter with a range.
package com.solrevex.parameter;

public class ParameterTypeDouble extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;
	private Double defaultValue;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
		setOptional(optional);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		this(key, description, min, max, defaultValue, false);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue,
			boolean expert) {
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
		this.defaultValue = (Double) defaultValue;
	}

	@Override
	public String getRange() {
		return "real; " + min + "-" + max;
	}
}
