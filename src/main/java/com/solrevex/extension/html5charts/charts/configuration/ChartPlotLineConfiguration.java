package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotLineConfigurationObject;

/**
 * Configuration for a plot line.
 * 
 */
@JsonDeserialize(as = ChartPlotLineConfigurationObject.class)
public interface ChartPlotLineConfiguration {

	/**
	 * Get the value of the plot line.
	 */
	double getValue();

	/**
	 * Set the value of the plot line.
	 */
	void setValue(double value);

	/**
	 * Get the HEX color of the plot line.
	 */
	String getColor();

	/**
	 * Set the HEX color of the plot line.
	 */
	void setColor(String color);

	/**
	 * Get the width of the plot line in pixels.
	 */
	double getWidth();

	/**
	 * Set the width of the plot line in pixels.
	 */
	void setWidth(double width);

	/**
	 * Get the type of the plot line.
	 */
	LineType getLineType();

	/**
	 * Set the type of the plot line.
	 */
	void setLineType(LineType lineType);

	/**
	 * Get the text to be displayed next to the plot line.
	 */
	String getText();

	/**
	 * Set the text to be displayed next to the plot line.
	 */
	void setText(String text);

	/**
	 * Get the label rotation of the plot line in degrees.
	 */
	Integer getRotation();

	/**
	 * Set the label rotation of the plot line in degrees.
	 */
	void setRotation(Integer rotation);

	/**
	 * Get the text style for the plot lines.
	 */
	ChartTextStyleConfiguration getTextStyle();

	/**
	 * Set the text style for the plot lines.
	 */
	void setTextStyle(ChartTextStyleConfiguration textStyle);

}
