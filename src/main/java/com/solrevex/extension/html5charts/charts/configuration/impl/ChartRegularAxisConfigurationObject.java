/*
 * Adds a logarithmic flag, a style section and a list of plot lines to the inherited axis
 * settings. The style and the list start non-null and their setters ignore null, so callers can
 * read them without null checks. Equality and hash combine the inherited ones with these three
 * fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotLineConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisStyleConfiguration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of {@link ChartRegularAxisConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartRegularAxisConfigurationObject extends ChartAxisConfigurationObject implements ChartRegularAxisConfiguration {

	private boolean logarithmic = false;
	private ChartRegularAxisStyleConfiguration styleConfiguration = new ChartRegularAxisStyleConfigurationObject();
	/**
	 * getPlotLines returns this live list, so adding to the returned list adds plot lines to the
	 * axis.
	 */
	private List<ChartPlotLineConfiguration> plotLines = new ArrayList<>();

	@Override
	public boolean isLogarithmic() {
		return logarithmic;
	}

	@Override
	public void setLogarithmic(boolean logarithmic) {
		this.logarithmic = logarithmic;
	}

	@Override
	public ChartRegularAxisStyleConfiguration getStyleConfiguration() {
		return styleConfiguration;
	}

	@Override
	public void setStyleConfiguration(ChartRegularAxisStyleConfiguration styleConfiguration) {
		// null is ignored, so the section is never null
		if (styleConfiguration != null) {
			// The given object is stored as is, not copied, so two axes given the same style
			// object share later changes to it.
			this.styleConfiguration = styleConfiguration;
		}
	}

	@Override
	public List<ChartPlotLineConfiguration> getPlotLines() {
		return plotLines;
	}

	@Override
	public void setPlotLines(List<ChartPlotLineConfiguration> plotLines) {
		// null is ignored, so the section is never null
		if (plotLines != null) {
			// Unlike the style, the list is copied, so later changes to the caller's list do not
			// reach the axis; the line objects themselves are still shared.
			this.plotLines = new ArrayList<>(plotLines);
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
		ChartRegularAxisConfigurationObject that = (ChartRegularAxisConfigurationObject) o;
		// The getClass test above has already made sure o has exactly this class before the
		// inherited equality and the fields of this class are compared.
		return super.equals(o) &&
				logarithmic == that.logarithmic &&
				Objects.equals(styleConfiguration, that.styleConfiguration) &&
				Objects.equals(plotLines, that.plotLines);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), logarithmic, styleConfiguration, plotLines);
	}
}
