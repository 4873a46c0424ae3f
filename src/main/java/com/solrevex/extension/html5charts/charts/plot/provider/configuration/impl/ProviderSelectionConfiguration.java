/*
 * Describes a string option picked from a given list of values; the key, the flags and the values
 * are fixed at construction, and the default is set afterwards through withDefault, which returns
 * this.
 */
package com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl;

import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience implementation for a selection configuration.
 */
public class ProviderSelectionConfiguration implements ProviderConfiguration<String> {
	
	private String key;
	private boolean required;
	private boolean canCauseStructuralChange;
	private List<String> values;
	/**
	 * Null until withDefault is called.
	 */
	private String defaultValue;

	public ProviderSelectionConfiguration(String key, boolean required, boolean canCauseStructuralChange, List<String> values) {
		this.key = key;
		this.required = required;
		this.canCauseStructuralChange = canCauseStructuralChange;
		this.values = values;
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
	public ProviderSelectionConfiguration withDefault(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	
	@Override
	public String getDefault() {
		return defaultValue;
	}

	public List<String> getValues() {
		// Copies into a new ArrayList on each call, so edits to the returned list leave the stored
		// values unchanged; if the constructor was given a null list, this call throws.
		return new ArrayList<>(values);
	}
}
