/*
 * Describes an integer option limited to a given list of steps; the constructor fixes the key, the
 * flags and the step list, and withDefault stores the default and returns this for chaining.
 */
package com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl;

import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for an integer chosen from a list of possible steps.
 */
public class ProviderRangeConfiguration implements ProviderConfiguration<Integer> {

	private String key;
	private boolean required;
	private boolean canCauseStructuralChange;
	private List<Integer> possibleSteps;
	/**
	 * Boxed, so getDefault returns null until withDefault is called.
	 */
	private Integer defaultValue;

	public ProviderRangeConfiguration(String key, boolean required, boolean canCauseStructuralChange, List<Integer> possibleSteps) {
		this.key = key;
		this.required = required;
		this.canCauseStructuralChange = canCauseStructuralChange;
		this.possibleSteps = possibleSteps;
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
	public ProviderRangeConfiguration withDefault(Integer defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
	
	@Override
	public Integer getDefault() {
		return defaultValue;
	}

	public List<Integer> getPossibleSteps() {
		// Returns a new ArrayList on each call, so callers can change their copy without touching
		// the stored steps; the stored list is the one passed to the constructor.
		return new ArrayList<>(possibleSteps);
	}
}
