package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotTooltipConfigurationObject;

/**
 * Configuration of the plot specific tooltips
 *
 */
@JsonDeserialize(as = ChartPlotTooltipConfigurationObject.class)
public interface ChartPlotTooltipConfiguration {

	/**
	 * Returns the prefix before a values number
	 *
	 * @return the value prefix
	 */
	String getValuePrefix();

	/**
	 * Sets the prefix before a values number
	 *
	 * @param valuePrefix
	 * 		the value prefix
	 */
	void setValuePrefix(String valuePrefix);

	/**
	 * Returns the suffix after a values number
	 *
	 * @return the value suffix
	 */
	String getValueSuffix();

	/**
	 * Sets the suffix after a values number
	 *
	 * @param valueSuffix
	 * 		the value suffix
	 */
	void setValueSuffix(String valueSuffix);

	/**
	 * Returns the number of value decimals
	 *
	 * @return the number of value decimals
	 */
	Integer getValueDecimals();

	/**
	 * Sets the number of value decimals
	 *
	 * @param valueDecimals
	 * 		the number of value decimals
	 */
	void setValueDecimals(Integer valueDecimals);

}
