package com.solrevex.extension.html5charts.charts.configuration.common;

/**
 * Aggregation functions. Each constant records whether it accepts nominal values and whether it
 * takes a numeric parameter with a default value.
 */
public enum Aggregation {


	/**
	 * Returns the average value.
	 */
	AVERAGE(false, false),
	/**
	 * Returns the number of values.
	 */
	COUNT(true, false),
	/**
	 * Returns the smallest value.
	 */
	MINIMUM(false, false),
	/**
	 * Returns the largest value.
	 */
	MAXIMUM(false, false),
	/**
	 * Returns the median value.
	 */
	MEDIAN(false, false),
	/**
	 * Returns the most common value.
	 */
	MODE(false, false),
	/**
	 * Returns the products of all values.
	 */
	PRODUCT(false, false),
	/**
	 * Returns the quantile value.
	 */
	QUANTILE(false, true, 75.0),
	/**
	 * Returns the standard deviation value.
	 */
	STANDARD_DEVIATION(false, false),
	/**
	 * Returns the sum of all values.
	 */
	SUM(false, false),
	/**
	 * Returns the variance value.
	 */
	VARIANCE(false, false);


	private final boolean supportsNominal;
	private final boolean hasParameter;
	private final Double defaultParameterValue;

	/**
	 * The varargs holds an optional default parameter. Only the first value is kept, and passing
	 * none leaves it null; QUANTILE passes 75.0, so its default parameter is 75.0.
	 */
	Aggregation(final boolean supportsNominal, final boolean hasParameter, final Double... defaultParameterValue) {
		this.supportsNominal = supportsNominal;
		this.hasParameter = hasParameter;
		this.defaultParameterValue = defaultParameterValue.length > 0 ? defaultParameterValue[0] : null;
	}

	public boolean isSupportingNominal() {
		return supportsNominal;
	}

	public boolean hasParameter() {
		return hasParameter;
	}

	/**
	 * @return the default value of the parameter or {@code null}, if the aggregation has no parameter.
	 */
	public Double getDefaultParameterValue() {
		return defaultParameterValue;
	}

}
