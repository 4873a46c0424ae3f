package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotTypeSpecificConfigurationObject;

import java.util.Map;

/**
 * Configuration for the plot, that is specific to its type and cannot be used or is not applicable for other plot types.
 * 
 */
@JsonDeserialize(as = ChartPlotTypeSpecificConfigurationObject.class)
public interface ChartPlotTypeSpecificConfiguration {

	/**
	 * Get the value of a certain configuration property.
	 */
	Object getValue(String key);

	/**
	 * Set the value of a certain configuration property.
	 */
	void setValue(String key, Object value);

	/**
	 * Get the configuration of the plot as a map.
	 */
	Map<String, Object> getConfiguration();

	/**
	 * Set the configuration of the plot by passing a map.
	 */
	void setConfiguration(Map<String, Object> configurationAsMap);

}
