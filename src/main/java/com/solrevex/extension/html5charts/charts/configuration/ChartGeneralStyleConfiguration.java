package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartGeneralStyleConfigurationObject;

/**
 * The general style configuration of a chart.
 * 
 */
@JsonDeserialize(as = ChartGeneralStyleConfigurationObject.class)
public interface ChartGeneralStyleConfiguration {

	/**
	 * Get the background color of the chart.
	 */
	String getBackgroundColor();

	/**
	 * Set the background color of the chart.
	 */
	void setBackgroundColor(String backgroundColor);

	/**
	 * Get the background color of chart's plot area.
	 */
	String getPlotBackgroundColor();

	/**
	 * Set the background color of chart's plot area.
	 */
	void setPlotBackgroundColor(String plotBackgroundColor);

}
