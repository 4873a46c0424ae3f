/*
 * Holds a rule that decides which data labels show: an on/off switch, a comparison operator, the
 * property being compared and the value to compare against. It starts disabled, with GREATER_THAN
 * on property "y" and no value. The operator cannot be set to null, while the property and the
 * value can. The value is kept as a string and is not parsed here, and equality and hash cover all
 * four fields.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelFilterConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.FilterOperator;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotDataLabelFilterConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotDataLabelFilterConfigurationObject implements ChartPlotDataLabelFilterConfiguration {

	private boolean enabled = false;
	private FilterOperator filterOperator = FilterOperator.GREATER_THAN;
	/**
	 * A plain string default; setFilterProperty accepts null and replaces it, unlike the operator
	 * setter.
	 */
	private String filterProperty = "y";
	/**
	 * Null until set, so an enabled filter may still carry no value, and code that reads it must
	 * handle that.
	 */
	private String filterValue;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public FilterOperator getFilterOperator() {
		return filterOperator;
	}

	@Override
	public void setFilterOperator(FilterOperator filterOperator) {
		// null is ignored, so the section is never null
		if (filterOperator != null) {
			this.filterOperator = filterOperator;
		}
	}

	@Override
	public String getFilterProperty() {
		return filterProperty;
	}

	@Override
	public void setFilterProperty(String filterProperty) {
		this.filterProperty = filterProperty;
	}

	@Override
	public String getFilterValue() {
		return filterValue;
	}

	@Override
	public void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartPlotDataLabelFilterConfigurationObject that = (ChartPlotDataLabelFilterConfigurationObject) o;
		return enabled == that.enabled &&
				Objects.equals(filterOperator, that.filterOperator) &&
				Objects.equals(filterProperty, that.filterProperty) &&
				Objects.equals(filterValue, that.filterValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, filterOperator, filterProperty, filterValue);
	}
}
