package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.VisualizationType;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartConfigurationObject;

import java.util.List;

/**
 * Configuration for the chart.
 * 
 */
@JsonDeserialize(as = ChartConfigurationObject.class)
public interface ChartConfiguration {

	/**
	 * Get the name of the chart.
	 */
	String getName();

	/**
	 * Set the name of the chart.
	 */
	void setName(String name);

	/**
	 * Get the type of the chart.
	 */
	VisualizationType getType();

	/**
	 * Get the general configuration of the chart.
	 */
	ChartGeneralConfiguration getGeneralConfiguration();

	/**
	 * Set the general configuration of the chart.
	 */
	void setGeneralConfiguration(ChartGeneralConfiguration generalConfiguration);

	/**
	 * Get the title configuration of the chart.
	 */
	ChartTitleConfiguration getTitleConfiguration();

	/**
	 * Set the title configuration of the chart.
	 */
	void setTitleConfiguration(ChartTitleConfiguration titleConfiguration);

	/**
	 * Get the tooltip configuration of the chart.
	 */
	ChartTooltipConfiguration getTooltipConfiguration();

	/**
	 * Set the tooltip configuration of the chart.
	 */
	void setTooltipConfiguration(ChartTooltipConfiguration tooltipConfiguration);

	/**
	 * Get the legend configuration of the chart.
	 */
	ChartLegendConfiguration getLegendConfiguration();

	/**
	 * Set the legend configuration of the chart.
	 */
	void setLegendConfiguration(ChartLegendConfiguration legendConfiguration);

	/**
	 * Get the x axis configuration of the chart.
	 */
	ChartXAxisConfiguration getXAxisConfiguration();

	/**
	 * Set the x axis configuration of the chart.
	 */
	void setXAxisConfiguration(ChartXAxisConfiguration xAxisConfiguration);

	/**
	 * Get the list of y axes configurations of the chart.
	 */
	List<ChartYAxisConfiguration> getYAxisConfigurations();

	/**
	 * Set the list of y axes configurations of the chart.
	 */
	void setYAxisConfigurations(List<ChartYAxisConfiguration> yAxisConfigurations);

	/**
	 * Get the z axis configuration of the chart.
	 */
	ChartZAxisConfiguration getZAxisConfiguration();

	/**
	 * Set the z axis configuration of the chart.
	 */
	void setZAxisConfiguration(ChartZAxisConfiguration zAxisConfiguration);

	/**
	 * Get the color axis configuration of the chart.
	 */
	ChartColorAxisConfiguration getColorAxisConfiguration();

	/**
	 * Set the color axis configuration of the chart.
	 */
	void setColorAxisConfiguration(ChartColorAxisConfiguration colorAxisConfiguration);

	/**
	 * Get the list of plots configurations of the chart.
	 */
	List<ChartPlotConfiguration> getPlotConfigurations();

	/**
	 * Set the list of plots configurations of the chart.
	 */
	void setPlotConfigurations(List<ChartPlotConfiguration> plotConfigurations);

}
