package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartColorStopConfigurationObject;

/**
 * Configuration of a stop for the gradient on the color axis.
 * 
 */
@JsonDeserialize(as = ChartColorStopConfigurationObject.class)
public interface ChartColorStopConfiguration {

	/**
	 * Get the relative value (from 0 to 1) of the color stop in the gradient.
	 */
	double getPoint();

	/**
	 * Set the relative value (from 0 to 1) of the color stop in the gradient.
	 */
	void setPoint(double point);

	/**
	 * Get the HEX color at this stop.
	 */
	String getColor();

	/**
	 * Set the HEX color at this stop.
	 */
	void setColor(String color);

}
