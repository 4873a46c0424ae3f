package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartAxisLabelsConfigurationObject;

/**
 * Configuration for the labels on an axis.
 * 
 */
@JsonDeserialize(as = ChartAxisLabelsConfigurationObject.class)
public interface ChartAxisLabelsConfiguration {

	/**
	 * Returns <tt>true</tt> if the axis labels are enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable the axis labels; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get a number format for the labels of the axis.
	 */
	String getFormat();

	/**
	 * Set a number format for the labels of the axis.
	 */
	void setFormat(String format);

	/**
	 * Get the labels interval for the axis. Label at k * labelInterval will be displayed.
	 */
	int getLabelInterval();

	/**
	 * Set the labels interval for the axis. Label at k * labelInterval will be displayed.
	 */
	void setLabelInterval(int labelInterval);

	/**
	 * Get the text style of the axis labels.
	 */
	ChartTextStyleConfiguration getStyle();

	/**
	 * Set the text style of the axis labels.
	 */
	void setStyle(ChartTextStyleConfiguration style);

}
