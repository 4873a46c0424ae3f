package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartLegendConfigurationObject;

/**
 * The configuration for the legend of a chart.
 * 
 */
@JsonDeserialize(as = ChartLegendConfigurationObject.class)
public interface ChartLegendConfiguration {

	/**
	 * Direction in which the legend items are arranged. It is separate from where the legend sits,
	 * which the vertical and horizontal alignments set.
	 */
	enum Layout {
		HORIZONTAL, VERTICAL
	}

	/**
	 * Returns <tt>true</tt> if the chart's legend is enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to true to enable the chart's legend; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the title for the chart's legend.
	 */
	String getTitle();

	/**
	 * Set the title for the chart's legend.
	 */
	void setTitle(String title);

	/**
	 * Get the position of the chart's legend on the vertical axis.
	 */
	VerticalAlignment getVerticalAlignment();

	/**
	 * Set the position of the chart's legend on the vertical axis.
	 */
	void setVerticalAlignment(VerticalAlignment verticalAlignment);

	/**
	 * Get the position of the chart's legend on the horizontal axis.
	 */
	HorizontalAlignment getHorizontalAlignment();

	/**
	 * Set the position of the chart's legend on the horizontal axis.
	 */
	void setHorizontalAlignment(HorizontalAlignment horizontalAlignment);

	/**
	 * Get the layout type of the chart's legend.
	 */
	Layout getLayout();

	/**
	 * Set the layout type of the chart's legend.
	 */
	void setLayout(Layout layout);

	/**
	 * Get the style configuration for the chart's legend.
	 */
	ChartTextStyleConfiguration getStyle();

	/**
	 * Set the style configuration for the chart's legend.
	 */
	void setStyle(ChartTextStyleConfiguration style);

}
