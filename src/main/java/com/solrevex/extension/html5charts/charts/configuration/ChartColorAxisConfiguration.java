package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartColorAxisConfigurationObject;

import java.util.List;

/**
 * Configuration for the color axis.
 * 
 */
@JsonDeserialize(as = ChartColorAxisConfigurationObject.class)
public interface ChartColorAxisConfiguration extends ChartAxisConfiguration {

	/**
	 * Chooses which list drives the coloring. BINS uses the color bins, each covering from
	 * (included) up to to (excluded). GRADIENT uses the color stops, placed at relative points
	 * from 0 to 1.
	 */
	enum ColoringType {
		BINS, GRADIENT
	}

	/**
	 * Returns <tt>true</tt> if the color axis is drawn with logarithmic values; <tt>false</tt> otherwise.
	 */
	boolean isLogarithmic();

	/**
	 * Set to <tt>true</tt> if the color axis is drawn with logarithmic values; <tt>false</tt> otherwise.
	 */
	void setLogarithmic(boolean logarithmic);

	/**
	 * Get the coloring type to be used on the color axis.
	 */
	ColoringType getColoringType();

	/**
	 * Set the coloring type to be used on the color axis.
	 */
	void setColoringType(ColoringType coloringType);

	/**
	 * Get the list of the bins and their properties.
	 */
	List<ChartColorBinConfiguration> getColorBins();

	/**
	 * Set the list of the bins and their properties.
	 */
	void setColorBins(List<ChartColorBinConfiguration> colorBins);

	/**
	 * Get the list of the stops and their colors for the gradient.
	 */
	List<ChartColorStopConfiguration> getColorStops();

	/**
	 * Set the list of the stops and their colors for the gradient.
	 */
	void setColorStops(List<ChartColorStopConfiguration> colorStops);

	/**
	 * Get the label configuration for the color axis.
	 */
	ChartAxisLabelsConfiguration getLabelConfiguration();

	/**
	 * Set the label configuration for the color axis.
	 */
	void setLabelConfiguration(ChartAxisLabelsConfiguration labelConfiguration);

}
