/*
 * Holds how a plot is drawn: its colour array, a colour for missing values, the line width, area
 * and marker opacity, marker size and shape, switches for markers, legend and visibility, the line
 * type, and a data label section. Numbers and switches start at fixed defaults (line width 2.0,
 * area opacity 0.7, marker size 4.0, marker opacity 0.5, markers off, shown in legend, visible).
 * Line type, marker shape and data labels cannot be set to null. Equality compares the colour
 * array by content and the doubles with Double.compare.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import com.solrevex.extension.html5charts.charts.configuration.common.MarkerShape;
import java.util.Arrays;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotStyleConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotStyleConfigurationObject implements ChartPlotStyleConfiguration {

	/**
	 * Null until set, and stored as the caller's own array without copying, so later writes into
	 * that array show up here and change equals and hashCode.
	 */
	private String[] colors;
	private String missingColor;
	private double lineWidth = 2.0;
	/**
	 * Opacities are not range-checked; any double, including values outside 0 to 1, is stored as
	 * given.
	 */
	private double areaFillOpacity = 0.7;
	private double markerSize = 4.0;
	private double markerFillOpacity = 0.5;
	private boolean markersEnabled = false;
	private boolean showInLegend = true;
	private boolean visible = true;
	private LineType lineType = LineType.SOLID;
	private MarkerShape markerShape = MarkerShape.CIRCLE;
	/**
	 * Fresh per instance, so data labels start disabled, each with its own style and filter.
	 */
	private ChartPlotDataLabelsConfiguration dataLabelConfiguration = new ChartPlotDataLabelsConfigurationObject();

	@Override
	public String[] getColors() {
		return colors;
	}

	@Override
	public void setColors(String[] colors) {
		this.colors = colors;
	}

	@Override
	public String getMissingColor() {
		return missingColor;
	}

	@Override
	public void setMissingColor(String missingColor) {
		this.missingColor = missingColor;
	}

	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	@Override
	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public double getAreaFillOpacity() {
		return areaFillOpacity;
	}

	@Override
	public void setAreaFillOpacity(double areaFillOpacity) {
		this.areaFillOpacity = areaFillOpacity;
	}

	@Override
	public double getMarkerSize() {
		return markerSize;
	}

	@Override
	public void setMarkerSize(double markerSize) {
		this.markerSize = markerSize;
	}

	@Override
	public double getMarkerFillOpacity() {
		return markerFillOpacity;
	}

	@Override
	public void setMarkerFillOpacity(double markerFillOpacity) {
		this.markerFillOpacity = markerFillOpacity;
	}

	@Override
	public boolean isMarkersEnabled() {
		return markersEnabled;
	}

	@Override
	public void setMarkersEnabled(boolean markersEnabled) {
		this.markersEnabled = markersEnabled;
	}

	@Override
	public boolean isShowInLegend() {
		return showInLegend;
	}

	@Override
	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public LineType getLineType() {
		return lineType;
	}

	@Override
	public void setLineType(LineType lineType) {
		// null is ignored, so the section is never null
		if (lineType != null) {
			this.lineType = lineType;
		}
	}

	@Override
	public MarkerShape getMarkerShape() {
		return markerShape;
	}

	@Override
	public void setMarkerShape(MarkerShape markerShape) {
		// null is ignored, so the section is never null
		if (markerShape != null) {
			this.markerShape = markerShape;
		}
	}

	@Override
	public ChartPlotDataLabelsConfiguration getDataLabelConfiguration() {
		return dataLabelConfiguration;
	}

	@Override
	public void setDataLabelConfiguration(ChartPlotDataLabelsConfiguration dataLabelConfiguration) {
		// null is ignored, so the section is never null
		if (dataLabelConfiguration != null) {
			this.dataLabelConfiguration = dataLabelConfiguration;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartPlotStyleConfigurationObject that = (ChartPlotStyleConfigurationObject) o;
		// Arrays.equals compares element by element, so two styles with separate arrays holding
		// the same colours in the same order are equal; two null arrays are also equal.
		return Arrays.equals(colors, that.colors) &&
				Objects.equals(missingColor, that.missingColor) &&
				Double.compare(lineWidth, that.lineWidth) == 0 &&
				Double.compare(areaFillOpacity, that.areaFillOpacity) == 0 &&
				Double.compare(markerSize, that.markerSize) == 0 &&
				Double.compare(markerFillOpacity, that.markerFillOpacity) == 0 &&
				markersEnabled == that.markersEnabled &&
				showInLegend == that.showInLegend &&
				visible == that.visible &&
				Objects.equals(lineType, that.lineType) &&
				Objects.equals(markerShape, that.markerShape) &&
				Objects.equals(dataLabelConfiguration, that.dataLabelConfiguration);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes the contents to match Arrays.equals above; passing the array
		// itself would hash by identity, and equal objects could then get different hashes.
		return Objects.hash(Arrays.hashCode(colors), missingColor, lineWidth, areaFillOpacity, markerSize, markerFillOpacity, markersEnabled, showInLegend, visible, lineType, markerShape, dataLabelConfiguration);
	}
}
