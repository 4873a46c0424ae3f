package com.solrevex.extension.html5charts.charts;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.plot.PlotRegistry;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.extension.html5charts.charts.util.ProgressMonitor;
import com.solrevex.extension.html5charts.gui.chart.HTML5PageCreator;

import java.util.List;

/**
 * Interface for providers, which supply a charting implementation based on HTML5 and javascript.<br>
 * These objects are at the heart of the charting system for creating persistent charts.<br>
 * Each provider needs to implement a way to create an {@link HTML5ChartDescriptionContainer}, based on a {@link ChartConfiguration} and {@link ChartData}.
 */
public interface HTML5ChartProvider {

	/**
	 * This method is responsible for actually creating the {@link HTML5ChartDescriptionContainer} for a specific type of chart.<br>
	 * The output then can be displayed in a webbrowser
	 *
	 * @param configuration
	 * 		the chart configuration
	 * @param chartData
	 * 		the actual data to plot in the chart
	 * @param progressMonitor
	 *      object to keep track of the generation progress
	 * @return a new object describing the chart
	 * @throws ChartGenerationException
	 * 		thrown if generating the rootDescription failed
	 */
	HTML5ChartDescriptionContainer createChartDescriptionContainer(ChartConfiguration configuration, ChartData chartData, ProgressMonitor progressMonitor) throws ChartGenerationException;

	/**
	 * @return the {@link PlotRegistry} for this {@link HTML5ChartProvider}
	 */
	PlotRegistry getPlotRegistry();
	
	/**
	 * @return the {@link HTML5PageCreator} for this {@link HTML5ChartProvider}
	 */
	HTML5PageCreator getPageCreator();
	
	/**
	 * Verifies the plausibility of the given configuration in combination with the given data.
	 * 
	 * @param configuration
	 *            the configuration to be checked.
	 * @param chartData
	 *            the data to apply the configuration to.
	 * @throws ChartConfigurationException 
	 * 			if the configuration is not valid
	 */
	void verifyChartConfiguration(ChartConfiguration configuration, ChartData chartData) throws ChartConfigurationException;
	
	/**
	 * Returns <code>true</code> if tooltips are supported by the provider.<br>
	 * Returns <code>false</code> if tooltips are not supported or turned off.
	 * 
	 * @return true or false
	 */
	boolean isSupportingTooltips();
	
	/**
	 * Returns the registration type of this charting provider.<br>
	 * The type will be used to associate charts with the provider, which created it.<br>
	 * Must be unique. Must not be null or empty.
	 * 
	 * @return the unique chart-type identifier
	 */
	String getType();
	
	/**
	 * Gets a suggestion for a {@link ChartConfiguration} based on the given {@link ChartData} and the columns to plot.
	 * 
	 * @param chartData
	 * 		the {@link ChartData}, which should be displayed in the chart with the suggested configuration
	 * @param colors
	 * 		flag if plot colors should be included, if applicable
	 * @param columnsToPlot
	 * 		the columns chart should contain
	 * @return a default suggestion for a {@link ChartConfiguration}
	 */
	ChartConfiguration createSuggestedDefaultConfiguration(ChartData chartData, boolean colors, List<String> columnsToPlot);
	
	/**
	 * Creates a progress monitor for chart creation for the given chart configuration and data
	 * 
	 * @param configuration
	 * 		the chart configuration for which a progress monitor is created
	 * @param chartData
	 * 		the chart data for which a progress monitor is created
	 * @return the progress monitor for chart creation purposes
	 */
	ProgressMonitor createProgressMonitorForChartCreation(ChartConfiguration configuration, ChartData chartData);
}
