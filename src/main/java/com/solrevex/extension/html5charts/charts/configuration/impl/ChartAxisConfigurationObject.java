/*
 * Holds one axis's settings as a mutable bean: an identifier and optional lower and upper bounds,
 * read and written through the interface's getters and setters. Jackson fills it through the
 * setters and skips any JSON property it does not know. Equality and hash cover all three fields,
 * so two axes match only when the id and both bounds match, with null matching null.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisConfiguration;
import java.util.Objects;

/**
 * Implementation of {@link ChartAxisConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartAxisConfigurationObject implements ChartAxisConfiguration {

	private String id;
	/**
	 * Boxed, so null stands for an unset bound rather than zero.
	 */
	private Double minValue;
	private Double maxValue;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public Double getMinValue() {
		return minValue;
	}

	@Override
	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	@Override
	public Double getMaxValue() {
		return maxValue;
	}

	@Override
	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartAxisConfigurationObject that = (ChartAxisConfigurationObject) o;
		return Objects.equals(id, that.id) &&
				Objects.equals(minValue, that.minValue) &&
				Objects.equals(maxValue, that.maxValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, minValue, maxValue);
	}
}
