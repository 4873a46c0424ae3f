/*
 * Extends the inherited axis settings with what a color axis needs: a scale flag, a coloring mode,
 * color bins, color stops and label settings. Setters skip null, so every reference field stays
 * non-null, and the list accessors copy in both directions, so callers never share the stored
 * lists. Color stops are kept ordered by their point, and equality adds these fields to the
 * superclass comparison.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorBinConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorStopConfiguration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Jackson skips unknown JSON properties when it reads this object, so extra keys in stored
 * configuration do not make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartColorAxisConfigurationObject extends ChartAxisConfigurationObject implements ChartColorAxisConfiguration {

	private boolean logarithmic;
	private ColoringType coloringType = ColoringType.GRADIENT;
	private List<ChartColorBinConfiguration> colorBins = new ArrayList<>();
	private List<ChartColorStopConfiguration> colorStops = new ArrayList<>();
	private ChartAxisLabelsConfiguration labelsConfiguration;

	public ChartColorAxisConfigurationObject() {
		super();
		this.logarithmic = false;
		// Labels start as a fresh default object so getLabelConfiguration does not return null,
		// and the setter keeps it that way.
		this.labelsConfiguration = new ChartAxisLabelsConfigurationObject();
	}

	@Override
	public boolean isLogarithmic() {
		return logarithmic;
	}

	@Override
	public void setLogarithmic(final boolean logarithmic) {
		this.logarithmic = logarithmic;
	}

	@Override
	public ColoringType getColoringType() {
		return coloringType;
	}

	@Override
	public void setColoringType(final ColoringType coloringType) {
		if (coloringType != null) {
			this.coloringType = coloringType;
		}
	}

	@Override
	public List<ChartColorBinConfiguration> getColorBins() {
		return new ArrayList<>(colorBins);
	}

	@Override
	public void setColorBins(final List<ChartColorBinConfiguration> colorBins) {
		if (colorBins != null) {
			this.colorBins = new ArrayList<>(colorBins);
		}
	}

	@Override
	public List<ChartColorStopConfiguration> getColorStops() {
		// Returns a copy, so adding or removing stops in it does not change this axis; the stop
		// objects themselves are shared, and changing a stop's point later does not re-sort them.
		return new ArrayList<>(colorStops);
	}

	@Override
	public void setColorStops(final List<ChartColorStopConfiguration> colorStops) {
		if (colorStops != null) {
			// Sorts the caller's own list in place, so it must be modifiable and hold no null
			// stops; for points 0.8, 0.2, 0.5 the stored order becomes 0.2, 0.5, 0.8, and equal
			// points keep their input order because List.sort is stable.
			colorStops.sort(Comparator.comparingDouble(ChartColorStopConfiguration::getPoint));
			this.colorStops = new ArrayList<>(colorStops);
		}
	}

	@Override
	public ChartAxisLabelsConfiguration getLabelConfiguration() {
		return labelsConfiguration;
	}

	@Override
	public void setLabelConfiguration(final ChartAxisLabelsConfiguration configuration) {
		if (configuration != null) {
			this.labelsConfiguration = configuration;
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		ChartColorAxisConfigurationObject that = (ChartColorAxisConfigurationObject) o;
		// coloringType needs no null check before name() because the field starts at GRADIENT and
		// its setter never stores null.
		return logarithmic == that.logarithmic &&
				Objects.equals(coloringType.name(), that.coloringType.name()) &&
				Objects.equals(colorBins, that.colorBins) &&
				Objects.equals(colorStops, that.colorStops) &&
				Objects.equals(labelsConfiguration, that.labelsConfiguration);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), logarithmic, coloringType.name(), colorBins, colorStops, labelsConfiguration);
	}
}
