package com.solrevex.extension.html5charts.charts.configuration;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.solrevex.extension.html5charts.charts.configuration.common.FilterOperator;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotDataLabelFilterConfigurationObject;

/**
 * Configuration for filtering of the data labels of a plot.
 * 
 */
@JsonDeserialize(as = ChartPlotDataLabelFilterConfigurationObject.class)
public interface ChartPlotDataLabelFilterConfiguration {

	/**
	 * Return <tt>true</tt> if the data labels filter is enabled; <tt>false</tt> otherwise.
	 */
	boolean isEnabled();

	/**
	 * Set to <tt>true</tt> to enable the data labels filter; <tt>false</tt> otherwise.
	 */
	void setEnabled(boolean enabled);

	/**
	 * Get the operator for the filtering of the data labels.
	 */
	FilterOperator getFilterOperator();

	/**
	 * Set the operator for the filtering of the data labels.
	 */
	void setFilterOperator(FilterOperator filterOperator);

	/**
	 * Get the name of the property to be used as a filter.
	 */
	String getFilterProperty();

	/**
	 * Set the name of the property to be used as a filter.
	 */
	void setFilterProperty(String filterProperty);

	/**
	 * Get the value of the property to be used as a filter.
	 */
	String getFilterValue();

	/**
	 * Set the value of the property to be used as a filter.
	 */
	void setFilterValue(String filterValue);

}
