/*
 * Describes one colour bin: a named range given by from and to bounds, and the colour for that
 * range. The empty constructor lets Jackson create the object before calling the setters, and the
 * full one builds bins in code. Unknown JSON properties are skipped, and equality and hash compare
 * all four fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorBinConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartColorBinConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartColorBinConfigurationObject implements ChartColorBinConfiguration {

	/**
	 * Boxed bounds, so either end may be null when unset.
	 */
	private Double from;
	private Double to;
	private String color;
	private String name;

	public ChartColorBinConfigurationObject() {
		super();
	}

	/**
	 * Takes name first, while the fields and equals list from, to, color, name. Since from and to
	 * share a type, and color and name share a type, swapped arguments still compile.
	 */
	public ChartColorBinConfigurationObject(String name, Double from, Double to, String color) {
		this.name = name;
		this.from = from;
		this.to = to;
		this.color = color;
	}

	@Override
	public Double getFrom() {
		return from;
	}

	@Override
	public void setFrom(Double from) {
		this.from = from;
	}

	@Override
	public Double getTo() {
		return to;
	}

	@Override
	public void setTo(Double to) {
		this.to = to;
	}

	@Override
	public String getColor() {
		return color;
	}

	@Override
	public void setColor(String color) {
		this.color = color;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartColorBinConfigurationObject that = (ChartColorBinConfigurationObject) o;
		return Objects.equals(from, that.from) &&
				Objects.equals(to, that.to) &&
				Objects.equals(color, that.color) &&
				Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to, color, name);
	}
}
