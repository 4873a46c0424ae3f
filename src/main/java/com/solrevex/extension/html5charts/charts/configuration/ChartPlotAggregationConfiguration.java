package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotAggregationConfigurationObject;

import java.util.List;

/**
 * Configuration for the (pre)aggregation of data for specific plot.
 * 
 */
@JsonDeserialize(as = ChartPlotAggregationConfigurationObject.class)
public interface ChartPlotAggregationConfiguration {

	/**
	 * Returns <tt>true</tt> if the aggregation of the plot is enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable aggregation of the plot's data; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the list of columns to group the data by.
	 */
	List<String> getGroupByColumns();

	/**
	 * Set the list of columns to group the data by.
	 */
	void setGroupByColumns(List<String> groupByColumns);

	/**
	 * Get the aggregation function type.
	 */
	Aggregation getAggregationFunction();

	/**
	 * Set the aggregation function type.
	 */
	void setAggregationFunction(Aggregation aggregationFunction);

	/**
	 * Get the parameter of the aggregation function type (i.e. %-value for percentile).
	 */
	Double getAggregationParameter();

	/**
	 * Set the parameter of the aggregation function type (i.e. %-value for percentile).
	 */
	void setAggregationParameter(Double aggregationParameter);

}
