package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartAxisConfigurationObject;

/**
 * Configuration for an axes.
 * 
 */
@JsonDeserialize(as = ChartAxisConfigurationObject.class)
public interface ChartAxisConfiguration {

	/**
	 * Get the ID of the corresponding axis.
	 */
	String getId();

	/**
	 * Set the ID of the corresponding axis.
	 */
	void setId(String id);

	/**
	 * Get the minimum value of the axis range.
	 */
	Double getMinValue();

	/**
	 * Set the minimum value of the axis range.
	 */
	void setMinValue(Double minValue);

	/**
	 * Get the maximum value of the axis range.
	 */
	Double getMaxValue();

	/**
	 * Set the maximum value of the axis range.
	 */
	void setMaxValue(Double maxValue);

}
