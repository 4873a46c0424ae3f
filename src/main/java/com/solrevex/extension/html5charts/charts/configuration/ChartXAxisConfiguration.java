package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartXAxisConfigurationObject;

/**
 * Configuration for a x axis.
 * 
 */
@JsonDeserialize(as = ChartXAxisConfigurationObject.class)
public interface ChartXAxisConfiguration extends ChartRegularAxisConfiguration {

	/**
	 * Get the column for which the axis is configured.
	 */
	String getColumn();

	/**
	 * Set the column for which the axis is configured.
	 */
	void setColumn(String column);

}
