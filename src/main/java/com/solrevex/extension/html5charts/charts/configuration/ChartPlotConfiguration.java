package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotConfigurationObject;

import java.util.List;
import java.util.Map;

/**
 * Configuration for a plot in a chart.
 * 
 */
@JsonDeserialize(as = ChartPlotConfigurationObject.class)
public interface ChartPlotConfiguration {

	/**
	 * NONE draws each series on its own. STACK_VALUES piles the values of the series on top of
	 * each other. STACK_PERCENT scales each stack to a total of 100%, so values 1 and 3 show as
	 * 25% and 75%.
	 */
	enum StackingType {
		NONE, STACK_VALUES, STACK_PERCENT
	}

	/**
	 * Get the columns (fields) for the plot.
	 */
	List<String> getColumns();

	/**
	 * Set the columns (fields) for the plot.
	 */
	void setColumns(List<String> columns);

	/**
	 * Get the additional columns (fields) for the plot, e.g. for tooltip or size.
	 */
	Map<String, String> getAdditionalColumns();

	/**
	 * Set the additional columns (fields) for the plot, e.g. for tooltip or size.
	 */
	void setAdditionalColumns(Map<String, String> additionalColumns);

	/**
	 * Get the type of this plot.
	 */
	String getPlotType();

	/**
	 * Set the type of this plot.
	 */
	void setPlotType(String plotType);

	/**
	 * Get the ID of the y axis used for this plot.
	 */
	String getYAxisId();

	/**
	 * Set the ID of the y axis used for this plot.
	 */
	void setYAxisId(String yAxisId);

	/**
	 * Get the stacking type for the plot (none, values, percent).
	 */
	StackingType getStackingType();

	/**
	 * Set the stacking type for the plot (none, values, percent).
	 */
	void setStackingType(StackingType stackingType);

	/**
	 * Get the plot style configuration.
	 */
	ChartPlotStyleConfiguration getStyleConfiguration();

	/**
	 * Set the plot style configuration.
	 */
	void setStyleConfiguration(ChartPlotStyleConfiguration styleConfiguration);

	/**
	 * Get the type specific configuration of the plot.
	 */
	ChartPlotTypeSpecificConfiguration getTypeSpecificConfiguration();

	/**
	 * Set the type specific configuration  of the plot.
	 */
	void setTypeSpecificConfiguration(ChartPlotTypeSpecificConfiguration typeSpecificConfiguration);

	/**
	 * Get the aggregation configuration of the plot.
	 */
	ChartPlotAggregationConfiguration getAggregationConfiguration();

	/**
	 * Set the aggregation configuration of the plot.
	 */
	void setAggregationConfiguration(ChartPlotAggregationConfiguration aggregationConfiguration);

}
