/*
 * Describes a column choice for a plot provider: the key and flags are fixed at construction, and
 * the accepted data types are checked through isDataTypeSupported. It implements the raw interface
 * type, so defaults are plain Objects, and it keeps no default value at all.
 */
package com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl;

import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

import java.util.Arrays;
import java.util.List;

/**
 * Convenience implementation for a column configuration.
 * The data type already contains the base columns that are not more to be chosen from. This configuration has no default value.
 */
public class ProviderColumnConfiguration implements ProviderConfiguration {

	private String key;
	private boolean required;
	private boolean evaluatedBeforeAggregation;
	private boolean canCauseStructuralChange;
	/**
	 * Fixed-size list backed by the varargs array passed to the constructor; calling the
	 * constructor with no types means isDataTypeSupported is false for every type.
	 */
	private List<DataType> dataTypes;

	public ProviderColumnConfiguration(String key, boolean required, boolean canCauseStructuralChange, DataType... supportedDataType) {
		// Delegates with evaluatedBeforeAggregation set to false, the same value the interface
		// default reports.
		this(key, required, canCauseStructuralChange, false, supportedDataType);
	}
	
	public ProviderColumnConfiguration(String key, boolean required, boolean canCauseStructuralChange, boolean evaluatedBeforeAggregation, DataType... supportedDataType) {
		this.key = key;
		this.required = required;
		this.canCauseStructuralChange = canCauseStructuralChange;
		this.evaluatedBeforeAggregation = evaluatedBeforeAggregation;
		this.dataTypes = Arrays.asList(supportedDataType);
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
	public boolean isEvaluatedBeforeAggregation() {
		return evaluatedBeforeAggregation;
	}
	
	/**
	 * Ignores the argument and returns this, so chained calls still compile and run while
	 * getDefault stays null.
	 */
	@Override
	public ProviderConfiguration withDefault(Object defaultValue) {
		return this;
	}

	@Override
	public Object getDefault() {
		return null;
	}
	
	public boolean isDataTypeSupported(DataType type) {
		return dataTypes.contains(type);
	}
}
