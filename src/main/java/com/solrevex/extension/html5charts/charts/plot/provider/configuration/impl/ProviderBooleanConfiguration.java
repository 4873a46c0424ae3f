/*
 * Holds a keyed on/off option for a plot provider: the constructor fixes the key and the required
 * and structural-change flags, and withDefault sets the only mutable value, returning the same
 * instance so it can be chained right after construction.
 */
package com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl;

import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

/**
 * Convenience implementation for a boolean configuration.
 */
public class ProviderBooleanConfiguration implements ProviderConfiguration<Boolean> {

	private String key;
	private boolean required;
	private boolean canCauseStructuralChange;
	/**
	 * Primitive, so getDefault returns false until withDefault is called; passing null to
	 * withDefault fails when it is unboxed.
	 */
	private boolean defaultValue;

	public ProviderBooleanConfiguration(String key, boolean required, boolean canCauseStructuralChange) {
		this.key = key;
		this.required = required;
		this.canCauseStructuralChange = canCauseStructuralChange;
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
	public ProviderBooleanConfiguration withDefault(Boolean defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	
	@Override
	public Boolean getDefault() {
		return defaultValue;
	}
}
