/*
 * Gathers every part of one chart's configuration: general, title, tooltip and legend settings,
 * the X axis, a list of Y axes, Z and color axes, and a list of plots. A new object is filled with
 * default parts, including one Y axis and no plots, and each part setter ignores null, so the part
 * getters never return null. Single parts are returned as the live objects, so editing them
 * changes this configuration, while both lists are copied on get and on set and must be read,
 * changed and written back. Equality and hashing cover the name and all parts.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartLegendConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTitleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartXAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartZAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.VisualizationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartConfigurationObject implements ChartConfiguration {

	/**
	 * Starts as CHART; this class has no setter for it, and equals and hashCode leave it out, so
	 * two objects that differ only in type compare equal.
	 */
	private VisualizationType type = VisualizationType.CHART;
	private String name;
	private ChartGeneralConfiguration generalConfiguration = new ChartGeneralConfigurationObject();
	private ChartTitleConfiguration titleConfiguration = new ChartTitleConfigurationObject();
	private ChartTooltipConfiguration tooltipConfiguration = new ChartTooltipConfigurationObject();
	private ChartLegendConfiguration legendConfiguration = new ChartLegendConfigurationObject();
	private ChartXAxisConfiguration xAxisConfiguration = new ChartXAxisConfigurationObject();
	private List<ChartYAxisConfiguration> yAxisConfigurations = new ArrayList<>();
	private ChartZAxisConfiguration zAxisConfiguration;
	private ChartColorAxisConfiguration colorAxisConfiguration;
	private List<ChartPlotConfiguration> plotConfigurations;

	public ChartConfigurationObject() {
		super();
		// A new configuration therefore starts with exactly one default Y axis;
		// setYAxisConfigurations replaces the whole list, and an empty list is accepted because
		// only null is skipped.
		yAxisConfigurations.add(new ChartYAxisConfigurationObject());
		zAxisConfiguration = new ChartZAxisConfigurationObject();
		colorAxisConfiguration = new ChartColorAxisConfigurationObject();
		plotConfigurations = new ArrayList<>();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		// The name is stored without a null check, so unlike the parts it may be null; equals and
		// hashCode handle that through Objects.
		this.name = name;
	}

	@Override
	public VisualizationType getType() {
		return type;
	}

	@Override
	public ChartGeneralConfiguration getGeneralConfiguration() {
		return generalConfiguration;
	}

	@Override
	public void setGeneralConfiguration(final ChartGeneralConfiguration config) {
		// Passing null leaves the current part in place rather than clearing it, the same pattern
		// every part setter below follows.
		if (config != null) {
			generalConfiguration = config;
		}
	}

	@Override
	public ChartTitleConfiguration getTitleConfiguration() {
		return titleConfiguration;
	}

	@Override
	public void setTitleConfiguration(final ChartTitleConfiguration config) {
		if (config != null) {
			this.titleConfiguration = config;
		}
	}

	@Override
	public ChartTooltipConfiguration getTooltipConfiguration() {
		return tooltipConfiguration;
	}

	@Override
	public void setTooltipConfiguration(final ChartTooltipConfiguration config) {
		if (config != null) {
			this.tooltipConfiguration = config;
		}
	}

	@Override
	public ChartLegendConfiguration getLegendConfiguration() {
		return legendConfiguration;
	}

	@Override
	public void setLegendConfiguration(final ChartLegendConfiguration config) {
		if (config != null) {
			this.legendConfiguration = config;
		}
	}

	@Override
	public ChartXAxisConfiguration getXAxisConfiguration() {
		return xAxisConfiguration;
	}

	@Override
	public void setXAxisConfiguration(final ChartXAxisConfiguration config) {
		if (config != null) {
			this.xAxisConfiguration = config;
		}
	}

	@Override
	public List<ChartYAxisConfiguration> getYAxisConfigurations() {
		// Returns a copy, so adding an axis to the returned list has no effect until the list is
		// passed back through setYAxisConfigurations.
		return new ArrayList<>(yAxisConfigurations);
	}

	@Override
	public void setYAxisConfigurations(final List<ChartYAxisConfiguration> configurations) {
		if (configurations != null) {
			yAxisConfigurations = new ArrayList<>(configurations);
		}
	}

	@Override
	public ChartZAxisConfiguration getZAxisConfiguration() {
		return zAxisConfiguration;
	}

	@Override
	public void setZAxisConfiguration(final ChartZAxisConfiguration config) {
		if (config != null) {
			this.zAxisConfiguration = config;
		}
	}

	@Override
	public ChartColorAxisConfiguration getColorAxisConfiguration() {
		return colorAxisConfiguration;
	}

	@Override
	public void setColorAxisConfiguration(final ChartColorAxisConfiguration config) {
		if (config != null) {
			this.colorAxisConfiguration = config;
		}
	}

	@Override
	public List<ChartPlotConfiguration> getPlotConfigurations() {
		// To add a plot, call this, append to the returned copy, then call setPlotConfigurations,
		// which copies again; only the list is copied, not the plot objects.
		return new ArrayList<>(plotConfigurations);
	}

	@Override
	public void setPlotConfigurations(final List<ChartPlotConfiguration> configurations) {
		if (configurations != null) {
			this.plotConfigurations = new ArrayList<>(configurations);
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
		ChartConfigurationObject that = (ChartConfigurationObject) o;
		// Lists compare element by element in order, so the same Y axes in a different order make
		// two configurations unequal.
		return Objects.equals(name, that.name) &&
				Objects.equals(generalConfiguration, that.generalConfiguration) &&
				Objects.equals(titleConfiguration, that.titleConfiguration) &&
				Objects.equals(tooltipConfiguration, that.tooltipConfiguration) &&
				Objects.equals(legendConfiguration, that.legendConfiguration) &&
				Objects.equals(xAxisConfiguration, that.xAxisConfiguration) &&
				Objects.equals(yAxisConfigurations, that.yAxisConfigurations) &&
				Objects.equals(zAxisConfiguration, that.zAxisConfiguration) &&
				Objects.equals(colorAxisConfiguration, that.colorAxisConfiguration) &&
				Objects.equals(plotConfigurations, that.plotConfigurations);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, so equal configurations get equal hashes.
		return Objects.hash(
				name,
				generalConfiguration,
				titleConfiguration,
				tooltipConfiguration,
				legendConfiguration,
				xAxisConfiguration,
				yAxisConfigurations,
				zAxisConfiguration,
				colorAxisConfiguration,
				plotConfigurations);
	}
}
