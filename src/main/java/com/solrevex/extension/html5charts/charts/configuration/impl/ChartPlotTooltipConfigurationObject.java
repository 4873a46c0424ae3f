/*
 * Holds the tooltip number format of a plot: an optional prefix and suffix around the value and an
 * optional count of decimals, each null until set. When Jackson reads it, unknown properties are
 * skipped. Equality and hash cover all three fields, so two objects with the same settings are
 * equal.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotTooltipConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotTooltipConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotTooltipConfigurationObject implements ChartPlotTooltipConfiguration {

	private String valuePrefix;
	private String valueSuffix;
	/**
	 * Null means no decimal count is set; as an Integer it keeps that apart from an explicit 0.
	 */
	private Integer valueDecimals;

	@Override
	public String getValuePrefix() {
		return valuePrefix;
	}

	@Override
	public void setValuePrefix(String valuePrefix) {
		this.valuePrefix = valuePrefix;
	}

	@Override
	public String getValueSuffix() {
		return valueSuffix;
	}

	@Override
	public void setValueSuffix(String valueSuffix) {
		this.valueSuffix = valueSuffix;
	}

	@Override
	public Integer getValueDecimals() {
		return valueDecimals;
	}

	@Override
	public void setValueDecimals(Integer valueDecimals) {
		this.valueDecimals = valueDecimals;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Comparing classes rather than using instanceof keeps an instance of a subclass from
		// equalling an instance of this class.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartPlotTooltipConfigurationObject that = (ChartPlotTooltipConfigurationObject) o;
		return Objects.equals(valuePrefix, that.valuePrefix) &&
				Objects.equals(valueSuffix, that.valueSuffix) &&
				Objects.equals(valueDecimals, that.valueDecimals);
	}

	@Override
	public int hashCode() {
		return Objects.hash(valuePrefix, valueSuffix, valueDecimals);
	}
}
