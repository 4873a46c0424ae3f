package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartTooltipConfigurationObject;

/**
 * The configuration for the tooltip of a chart.
 * 
 */
@JsonDeserialize(as = ChartTooltipConfigurationObject.class)
public interface ChartTooltipConfiguration {

	/**
	 * Returns <tt>true</tt> if the tooltip for the whole chart is enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable the tooltip of the whole chart; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the tooltip value prefix of the chart.
	 */
	String getValuePrefix();

	/**
	 * Set the tooltip value prefix of the chart.
	 */
	void setValuePrefix(String valuePrefix);

	/**
	 * Get the tooltip value suffix of the chart.
	 */
	String getValueSuffix();

	/**
	 * Set the tooltip value suffix of the chart.
	 */
	void setValueSuffix(String valueSuffix);

	/**
	 * Get the amount of decimals to be used in the tooltip.
	 */
	Integer getValueDecimals();

	/**
	 * Set the amount of decimals to be used in the tooltip.
	 */
	void setValueDecimals(Integer valueDecimals);

	/**
	 * Returns <tt>true</tt> if the tooltip should be displayed as a single one for all series;
	 * <tt>false</tt> otherwise.
	 */
	boolean isShared();

	/**
	 * Set to <tt>true</tt> to display the tooltip as a single one for all series; <tt>false</tt> otherwise.
	 */
	void setShared(boolean shared);

}
