package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import com.solrevex.extension.html5charts.charts.configuration.common.MarkerShape;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotStyleConfigurationObject;

/**
 * The style configuration for a plot.
 * 
 */
@JsonDeserialize(as = ChartPlotStyleConfigurationObject.class)
public interface ChartPlotStyleConfiguration {

	/**
	 * Get the list of colors to be used for this plot.
	 */
	String[] getColors();

	/**
	 * Set the list of colors to be used for this plot.
	 */
	void setColors(String[] colors);

	/**
	 * Get the color assigned to the missing values.
	 */
	String getMissingColor();

	/**
	 * Set the color assigned to the missing values.
	 */
	void setMissingColor(String missingColor);

	/**
	 * Get the width of the line of the plot in pixels.
	 */
	double getLineWidth();

	/**
	 * Set the width of the line of the plot in pixels.
	 */
	void setLineWidth(double lineWidth);

	/**
	 * Get the opacity of the area fill (value from 0 to 1).
	 */
	double getAreaFillOpacity();

	/**
	 * Set the opacity of the area fill (value from 0 to 1).
	 */
	void setAreaFillOpacity(double areaFillOpacity);

	/**
	 * Get the size of the markers.
	 */
	double getMarkerSize();

	/**
	 * Set the size of the markers.
	 */
	void setMarkerSize(double markerSize);

	/**
	 * Get the opacity of the marker fill (value from 0 to 1).
	 */
	double getMarkerFillOpacity();

	/**
	 * Set the opacity of the marker fill (value from 0 to 1).
	 */
	void setMarkerFillOpacity(double markerFillOpacity);

	/**
	 * Returns <tt>true</tt> if the markers are enabled; <tt>false</tt> otherwise.
	 */
	boolean isMarkersEnabled();

	/**
	 * Set to <tt>true</tt> to enable markers; <tt>false</tt> otherwise.
	 */
	void setMarkersEnabled(boolean markersEnabled);

	/**
	 * Returns <tt>true</tt> if the series is shown in the legend; <tt>false</tt> otherwise.
	 */
	boolean isShowInLegend();

	/**
	 * Set to <tt>true</tt> to show the series in the legend; <tt>false</tt> otherwise.
	 */
	void setShowInLegend(boolean showInLegend);

	/**
	 * Returns <tt>true</tt> if the series is visible; <tt>false</tt> otherwise.
	 */
	boolean isVisible();

	/**
	 * Set to <tt>true</tt> to show the series; <tt>false</tt> otherwise.
	 */
	void setVisible(boolean visible);

	/**
	 * Get the line style for the plot.
	 */
	LineType getLineType();

	/**
	 * Set the line style for the plot.
	 */
	void setLineType(LineType lineType);

	/**
	 * Get the marker shape for the plot.
	 */
	MarkerShape getMarkerShape();

	/**
	 * Set the marker shape for the plot.
	 */
	void setMarkerShape(MarkerShape markerShape);

	/**
	 * Get the configuration of plot's data labels.
	 */
	ChartPlotDataLabelsConfiguration getDataLabelConfiguration();

	/**
	 * Set the configuration of plot's data labels.
	 */
	void setDataLabelConfiguration(ChartPlotDataLabelsConfiguration dataLabelConfiguration);

}
