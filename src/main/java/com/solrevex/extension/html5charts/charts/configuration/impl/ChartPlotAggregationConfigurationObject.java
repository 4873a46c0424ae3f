/*
 * Holds how a plot's rows are aggregated: an on/off switch, the columns to group by, the
 * aggregation function and an optional numeric parameter for it. Aggregation starts off, with no
 * group columns and COUNT as the function, and the setters keep the list and the function
 * non-null. The list setter copies its input, but the getter hands back the live list, so callers
 * can edit it in place. Equality and hash cover all four fields, and list order counts.
 */
package com.solrevex.extension.html5charts.charts.configuration.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of {@link ChartPlotAggregationConfiguration}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartPlotAggregationConfigurationObject implements ChartPlotAggregationConfiguration {

	private boolean enabled = false;
	/**
	 * A new list per instance, so no two objects share grouping columns.
	 */
	private List<String> groupByColumns = new ArrayList<>();
	private Aggregation aggregationFunction = Aggregation.COUNT;
	private Double aggregationParameter;

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public List<String> getGroupByColumns() {
		return groupByColumns;
	}

	@Override
	public void setGroupByColumns(List<String> groupByColumns) {
		// null is ignored, so the section is never null
		if (groupByColumns != null) {
			// Copying means later changes to the caller's list do not reach this object; an empty
			// list is accepted and replaces the current one.
			this.groupByColumns = new ArrayList<>(groupByColumns);
		}
	}

	@Override
	public Aggregation getAggregationFunction() {
		return aggregationFunction;
	}

	@Override
	public void setAggregationFunction(Aggregation aggregationFunction) {
		// null is ignored, so the section is never null
		if (aggregationFunction != null) {
			this.aggregationFunction = aggregationFunction;
		}
	}

	@Override
	public Double getAggregationParameter() {
		return aggregationParameter;
	}

	@Override
	public void setAggregationParameter(Double aggregationParameter) {
		this.aggregationParameter = aggregationParameter;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ChartPlotAggregationConfigurationObject that = (ChartPlotAggregationConfigurationObject) o;
		return enabled == that.enabled &&
				Objects.equals(groupByColumns, that.groupByColumns) &&
				Objects.equals(aggregationFunction, that.aggregationFunction) &&
				Objects.equals(aggregationParameter, that.aggregationParameter);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, groupByColumns, aggregationFunction, aggregationParameter);
	}
}
