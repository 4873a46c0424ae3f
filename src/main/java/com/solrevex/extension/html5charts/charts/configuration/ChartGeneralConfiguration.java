package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartGeneralConfigurationObject;

/**
 * The general configuration of a chart.
 * 
 */
@JsonDeserialize(as = ChartGeneralConfigurationObject.class)
public interface ChartGeneralConfiguration {

	/**
	 * Axes along which the diagram may be zoomed. NONE turns zooming off, X and Y allow one axis
	 * each, and XY allows both axes at once.
	 */
	enum ZoomType {
		NONE, X, Y, XY
	}

	/**
	 * Returns <tt>true</tt> if the axes in the chart are inverted; <tt>false</tt> otherwise.
	 */
	boolean isInverted();

	/**
	 * Set to <tt>true</tt> to invert the axes in the diagram; <tt>false</tt> otherwise.
	 */
	void setInverted(boolean inverted);

	/**
	 * Returns <tt>true</tt> if the chart is drawn in a polar coordinate system; <tt>false</tt> otherwise.
	 */
	boolean isPolar();

	/**
	 * Set to <tt>true</tt> to draw the chart in a polar coordinate system; <tt>false</tt> otherwise.
	 */
	void setPolar(boolean polar);

	/**
	 * Get the width of the diagram in pixels.
	 */
	Integer getWidth();

	/**
	 * Set the width of the diagram in pixels.
	 */
	void setWidth(Integer width);

	/**
	 * Get the height of the diagram in pixels.
	 */
	Integer getHeight();

	/**
	 * Set the height of the diagram in pixels.
	 */
	void setHeight(Integer height);

	/**
	 * Get the zoom type for the diagram.
	 */
	ZoomType getZoomType();

	/**
	 * Set the zoom type for the diagram.
	 */
	void setZoomType(ZoomType zoomType);

	/**
	 * Returns <tt>true</tt> if the optimized for printing option is selected; <tt>false</tt> otherwise.
	 */
	boolean isOptimizedForPrinting();

	/**
	 * Set to <tt>true</tt> to select the optimized for printing option; <tt>false</tt> otherwise.
	 */
	void setOptimizedForPrinting(boolean optimizedForPrinting);

	/**
	 * Get the general style configuration for the chart.
	 */
	ChartGeneralStyleConfiguration getStyle();

	/**
	 * Set the general style configuration for the chart.
	 */
	void setStyle(ChartGeneralStyleConfiguration style);

}
