// Stand-in for the SolreVex Studio core: a numeric parameter with a range.
package com.solrevex.parameter;

public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeNumber(String key, String description) {
		super(key, description);
	}

	public abstract double getMinValue();

	public abstract double getMaxValue();

	@Override
	public boolean isNumerical() {
		return true;
	}
}
