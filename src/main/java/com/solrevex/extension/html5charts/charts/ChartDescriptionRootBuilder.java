package com.solrevex.extension.html5charts.charts;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;

/**
 * Builder for a chart description.
 *
 * @param <T>
 * 		the type of the built chart description
 */
public interface ChartDescriptionRootBuilder<T> {

	/**
	 * Initializes the builder with the {@link ChartConfiguration} and the {@link ChartData}.<br>
	 * Before the {@link ChartDescriptionRootBuilder#build(ChartProgressMonitor)}-method is called, this method is called with the {@link ChartConfiguration} and the {@link ChartData}.<br>
	 * This method should pre-process the data into a format, which can easily be used in the {@link ChartDescriptionRootBuilder#build(ChartProgressMonitor)}-method.
	 *
	 * @param configuration
	 * 		the {@link ChartConfiguration} for a chart
	 * @param chartData
	 * 		the {@link ChartData} to plot in the chart
	 * @param progressMonitor
	 * 		object to keep track of the progress
	 * @throws ChartConfigurationException
	 * 		if the configuration is not valid
	 */
	public void initializeBuilder(ChartConfiguration configuration, ChartData chartData, ChartProgressMonitor progressMonitor) throws ChartConfigurationException;

	/**
	 * This method is responsible for actually building the description for a specific type of chart.<br>
	 * Must call {@link ChartDescriptionRootBuilder#initializeBuilder(ChartConfiguration, ChartData, ChartProgressMonitor)} before, in order to initialize the builder.
	 *
	 * @param progressMonitor
	 * 		object to keep track of the progress
	 * @return a new object describing the chart
	 * @throws ChartGenerationException
	 * 		if building the description failed
	 */
	public T build(ChartProgressMonitor progressMonitor) throws ChartGenerationException;

}
