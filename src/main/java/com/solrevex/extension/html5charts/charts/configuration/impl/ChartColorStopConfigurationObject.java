/*
 * Pairs a numeric position on the color axis with a color string, and the no-argument constructor
 * gives point 0 with the color "#FFFFFF". Unlike the guarded setters elsewhere, setColor stores
 * null as given.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorStopConfiguration;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartColorStopConfigurationObject implements ChartColorStopConfiguration {

	private double point;
	private String color;

	public ChartColorStopConfigurationObject() {
		this(0, "#FFFFFF");
	}

	public ChartColorStopConfigurationObject(final double point, final String color) {
		this.point = point;
		this.color = color;
	}

	@Override
	public double getPoint() {
		return point;
	}

	@Override
	public void setPoint(final double point) {
		this.point = point;
	}

	@Override
	public String getColor() {
		return color;
	}

	@Override
	public void setColor(final String color) {
		this.color = color;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartColorStopConfigurationObject that = (ChartColorStopConfigurationObject) o;
		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// the boxed Double hash in hashCode; a stop at 0.0 and one at -0.0 are therefore unequal.
		return Double.compare(that.point, point) == 0 &&
				Objects.equals(color, that.color);
	}

	@Override
	public int hashCode() {
		return Objects.hash(point, color);
	}
}
