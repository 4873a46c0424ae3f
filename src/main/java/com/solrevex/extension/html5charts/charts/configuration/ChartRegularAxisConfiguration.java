package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartRegularAxisConfigurationObject;

import java.util.List;

/**
 * Configuration for a regular axes.
 * 
 */
@JsonDeserialize(as = ChartRegularAxisConfigurationObject.class)
public interface ChartRegularAxisConfiguration extends ChartAxisConfiguration {

	/**
	 * Returns <tt>true</tt> if this axis is logarithmic; <tt>false</tt> otherwise.
	 */
	boolean isLogarithmic();

	/**
	 * Set to <tt>true</tt> if this axis is logarithmic; <tt>false</tt> otherwise.
	 */
	void setLogarithmic(boolean logarithmic);

	/**
	 * Get the style configuration of the axis.
	 */
	ChartRegularAxisStyleConfiguration getStyleConfiguration();

	/**
	 * Set the style configuration of the axis.
	 */
	void setStyleConfiguration(ChartRegularAxisStyleConfiguration styleConfiguration);

	/**
	 * Get the list of plot lines for this axis.
	 */
	List<ChartPlotLineConfiguration> getPlotLines();

	/**
	 * Set the list of plot lines for this axis.
	 */
	void setPlotLines(List<ChartPlotLineConfiguration> plotLines);

}
