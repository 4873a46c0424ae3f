package com.solrevex.extension.html5charts.charts.plot.provider.configuration;

/**
 * Configuration needed by a plot provider.
 */
public interface ProviderConfiguration<T> {

	/**
	 * Unique id of the provider configuration. Used by the plot provider to retrieve its configuration parameters. 
	 * @return the unique id of the provider configuration, not null
	 */
	public String getKey();
	
	/**
	 * Whether this provider needs an input set. If <code>false</code>, the configuration is optional for this provider.
	 * If <code>true</code>, the configuration is required.
	 * @return a boolean whether the provider configuration is required for this plot provider
	 */
	public boolean isRequired();
	
	/**
	 * Whether this field should be evaluated before aggregation. Only valid for column configurations.
	 * If <code>true</code>, then the provided column name will not contain a group name appended, so it is the unambiguous colum name, not null,
	 * and can be directly retrieved by {@link ChartData#getColumnByName(String)}.
	 * If <code>false</code>, then the provided column names will contain aggregations, and more than one column can match the provided column name.
	 * @return false by default, <code>true</code> if the field should be evaluated before aggregation is applied
	 */
	public default boolean isEvaluatedBeforeAggregation() {
		// Among the implementations shown, only ProviderColumnConfiguration overrides this.
		// Boolean, integer, range and selection configurations always report false, which fits
		// because the flag only means something for columns.
		return false;
	}
	
	/**
	 * Whether changing this configuration can cause a structural change of the plot.
	 * @return <code>true</code> if this configuration can cause a structural change, <code>false</code> otherwise
	 */
	public boolean canCauseStructuralChange();
	
	/**
	 * Set the default value to use.
	 * @return self
	 */
	public ProviderConfiguration withDefault(T defaultValue);

	/**
	 * Returns the default for this configuration
	 * @return default value
	 */
	public T getDefault();
}
