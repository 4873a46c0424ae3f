/*
 * Holds the two colours that style a chart as a whole: the background and the plot-area
 * background. Both start null and are stored as given, with no check of their format. Jackson
 * fills them through the setters and skips unknown properties, and two objects are equal only when
 * both colours match, with null equal to null.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralStyleConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartGeneralStyleConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartGeneralStyleConfigurationObject implements ChartGeneralStyleConfiguration {

	private String backgroundColor;
	private String plotBackgroundColor;

	@Override
	public String getBackgroundColor() {
		return backgroundColor;
	}

	@Override
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public String getPlotBackgroundColor() {
		return plotBackgroundColor;
	}

	@Override
	public void setPlotBackgroundColor(String plotBackgroundColor) {
		this.plotBackgroundColor = plotBackgroundColor;
	}

	/**
	 * Uses getClass rather than instanceof, so a subclass instance never equals this class, even
	 * with the same colours.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartGeneralStyleConfigurationObject that = (ChartGeneralStyleConfigurationObject) o;
		return Objects.equals(backgroundColor, that.backgroundColor) &&
				Objects.equals(plotBackgroundColor, that.plotBackgroundColor);
	}

	@Override
	public int hashCode() {
		return Objects.hash(backgroundColor, plotBackgroundColor);
	}
}
