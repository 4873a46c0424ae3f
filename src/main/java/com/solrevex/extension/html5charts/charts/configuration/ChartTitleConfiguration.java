package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartTitleConfigurationObject;

/**
 * The configuration for the title of a chart.
 * 
 */
@JsonDeserialize(as = ChartTitleConfigurationObject.class)
public interface ChartTitleConfiguration {

	/**
	 * Returns <tt>true</tt> if the chart's title is enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable the chart's title; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the chart title.
	 */
	String getTitle();

	/**
	 * Set the chart title.
	 */
	void setTitle(String title);

	/**
	 * Get the style for the title's text.
	 */
	ChartTextStyleConfiguration getTitleStyle();

	/**
	 * Set the style for the title's text.
	 */
	void setTitleStyle(ChartTextStyleConfiguration titleStyle);

	/**
	 * Get the chart subtitle.
	 */
	String getSubTitle();

	/**
	 * Set the chart subtitle.
	 */
	void setSubTitle(String subTitle);

	/**
	 * Get the style for the subtitle's text.
	 */
	ChartTextStyleConfiguration getSubTitleStyle();

	/**
	 * Set the style for the subtitle's text.
	 */
	void setSubTitleStyle(ChartTextStyleConfiguration subTitleStyle);

	/**
	 * Get the horizontal alignment of the chart title and subtitle.
	 */
	HorizontalAlignment getHorizontalAlignment();

	/**
	 * Set the horizontal alignment of the chart title and subtitle.
	 */
	void setHorizontalAlignment(HorizontalAlignment horizontalAlignment);

}
