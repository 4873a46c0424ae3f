/*
 * Describes a bounded integer option for a plot provider; the key, the flags and the min and max
 * bounds are set once in the constructor, while the default is set later through the chainable
 * withDefault.
 */
package com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl;

import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

/**
 * Convenience implementation for an integer configuration with a minimum and a maximum.
 */
public class ProviderIntegerConfiguration implements ProviderConfiguration<Integer> {

	private String key;
	private boolean required;
	private boolean canCauseStructuralChange;
	private int min;
	private int max;
	/**
	 * Primitive, so getDefault returns 0 until withDefault is called, and getDefault boxes it on
	 * each call.
	 */
	private int defaultValue;

	public ProviderIntegerConfiguration(String key, boolean required, boolean canCauseStructuralChange, int min, int max) {
		this.key = key;
		this.required = required;
		this.canCauseStructuralChange = canCauseStructuralChange;
		this.min = min;
		this.max = max;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean canCauseStructuralChange() {
		return canCauseStructuralChange;
	}

	@Override
	public Integer getDefault() {
		return defaultValue;
	}

	@Override
	public ProviderIntegerConfiguration withDefault(Integer defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	/**
	 * Returns the lower bound exactly as passed to the constructor; getMax is its counterpart for
	 * the upper bound.
	 */
	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}
}
