package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartColorBinConfigurationObject;

/**
 * Configuration of a bin for the color axis.
 * 
 */
@JsonDeserialize(as = ChartColorBinConfigurationObject.class)
public interface ChartColorBinConfiguration {

	/**
	 * Get the lower value for the bin (included).
	 */
	Double getFrom();

	/**
	 * Set the lower value for the bin (included).
	 */
	void setFrom(Double from);

	/**
	 * Get the upper value for the bin (excluded).
	 */
	Double getTo();

	/**
	 * Set the upper value for the bin (excluded).
	 */
	void setTo(Double to);

	/**
	 * Get the HEX color of the bin.
	 */
	String getColor();

	/**
	 * Set the HEX color of the bin.
	 */
	void setColor(String color);

	/**
	 * Get the name (title) of the bin.
	 */
	String getName();

	/**
	 * Set the name (title) of the bin.
	 */
	void setName(String name);

}
