package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartRegularAxisStyleConfigurationObject;

/**
 * The style configuration of a regular axis.
 * 
 */
@JsonDeserialize(as = ChartRegularAxisStyleConfigurationObject.class)
public interface ChartRegularAxisStyleConfiguration {

	/**
	 * Get the title of the axis.
	 */
	String getTitle();

	/**
	 * Set the title of the axis.
	 */
	void setTitle(String title);

	/**
	 * Get the text style of the axis title.
	 */
	ChartTextStyleConfiguration getTitleStyle();

	/**
	 * Set the text style of the axis title.
	 */
	void setTitleStyle(ChartTextStyleConfiguration titleStyle);

	/**
	 * Get the axis labels configuration.
	 */
	ChartAxisLabelsConfiguration getLabelConfiguration();

	/**
	 * Set the axis labels configuration.
	 */
	void setLabelConfiguration(ChartAxisLabelsConfiguration labelConfiguration);

	/**
	 * Returns <tt>true</tt> if the axis is displayed on the opposite side of the chart; <tt>false</tt> otherwise.
	 */
	boolean isOpposite();

	/**
	 * Set to <tt>true</tt> to display the axis on the opposite side of the chart; <tt>false</tt> otherwise.
	 */
	void setOpposite(boolean opposite);

	/**
	 * Returns <tt>true</tt> if the direction of values on the axis is reversed; <tt>false</tt> otherwise.
	 */
	boolean isReversed();

	/**
	 * Set to <tt>true</tt> to reverse the direction in which the values on the axis are sorted; <tt>false</tt> otherwise.
	 */
	void setReversed(boolean reversed);

	/**
	 * Returns <tt>true</tt> if the axis allows decimals; <tt>false</tt> otherwise.
	 */
	boolean isDecimalsAllowed();

	/**
	 * Set to <tt>true</tt> to allow the axis to have decimal values; <tt>false</tt> otherwise.
	 */
	void setDecimalsAllowed(boolean decimalsAllowed);

	/**
	 * Returns <tt>true</tt> if the axis is visible; <tt>false</tt> otherwise.
	 */
	boolean isVisible();

	/**
	 * Set to <tt>true</tt> to show the axis; <tt>false</tt> otherwise.
	 */
	void setVisible(boolean visible);

	/**
	 * Get the tick interval for the axis.
	 */
	Double getTickInterval();

	/**
	 * Set the tick interval for the axis.
	 */
	void setTickInterval(Double tickInterval);

	/**
	 * Get color of the axis.
	 */
	String getAxisColor();

	/**
	 * Set the color of the axis.
	 */
	void setAxisColor(String axisColor);

	/**
	 * Get the style of the grid lines on the axis.
	 */
	LineType getGridLineType();

	/**
	 * Set the style of the grid lines on the axis.
	 */
	void setGridLineType(LineType gridLineType);

	/**
	 * Get the HEX color of the grid lines on the axis.
	 */
	String getGridLineColor();

	/**
	 * Set the HEX color of the grid lines on the axis.
	 */
	void setGridLineColor(String gridLineColor);

	/**
	 * Get the width of the grid lines on the axis.
	 */
	Double getGridLineWidth();

	/**
	 * Set the width of the grid lines on the axis.
	 */
	void setGridLineWidth(Double gridLineWidth);

}
