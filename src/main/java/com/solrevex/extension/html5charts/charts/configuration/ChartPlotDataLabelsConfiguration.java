package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotDataLabelsConfigurationObject;

/**
 * Configuration for the data labels for a plot.
 * 
 */
@JsonDeserialize(as = ChartPlotDataLabelsConfigurationObject.class)
public interface ChartPlotDataLabelsConfiguration {

	/**
	 * Returns <tt>true</tt> if the data labels for the plot are enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable the data labels for the plot; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the text format of the plot's data labels.
	 */
	String getFormat();

	/**
	 * Set the text format of the plot's data labels.
	 */
	void setFormat(String format);

	/**
	 * Get the text style of the plot's data labels.
	 */
	ChartTextStyleConfiguration getStyle();

	/**
	 * Set the text style of the plot's data labels.
	 */
	void setStyle(ChartTextStyleConfiguration style);

	/**
	 * Get the data labels filter of the plot.
	 */
	ChartPlotDataLabelFilterConfiguration getFilter();

	/**
	 * Set the data labels filter of the plot.
	 */
	void setFilter(ChartPlotDataLabelFilterConfiguration filter);

}
