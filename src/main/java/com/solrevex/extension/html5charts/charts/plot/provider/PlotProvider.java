package com.solrevex.extension.html5charts.charts.plot.provider;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;

import java.util.Collection;
import java.util.List;

/**
 * Interface that provides information about plot types.
 * 
 * Whenever a new plot type should be provided, this interface needs to be implemented and registered with the {@link HTML5ChartGenerationService}.
 */
public interface PlotProvider {
	
	/**
	 * Returns the supported data types of this provider.
	 * @return the supported data types
	 */
	public Collection<DataType> getSupportedDataTypes();
	
	/**
	 * Query string whether this plot provider supports a certain data type.
	 * @param type the data type to check
	 * @return <code>true</code> if supported, <code>false</code> otherwise
	 */
	public default boolean isDataTypeSupported(DataType type) {
		// This is a linear scan that calls getSupportedDataTypes on every query. If that
		// collection is empty, no type is supported.
		for (DataType supported : getSupportedDataTypes()) {
			// This compares references, not equals(), so a type matches only if the collection
			// holds the same instance. A null type matches only if the collection contains null.
			if (supported == type) {
				return true;
			}
		}
		// This is also reached when the collection is empty.
		return false;
	}
	
	/**
	 * The maximum number of supported data points. Mostly needed for heatmaps, 
	 * because more data points than pixel in the diagram make no sense, and maximum canvas sizes are limited by the browser.
	 * @param config the chart plot configuration
	 * @return -1 if no limit exists, the maximum number of data points otherwise
	 */
	public long getMaxSupportedDataPoints(ChartPlotConfiguration config);
	
	/**
	 * The number of columns that can be used by a provider to create plots.
	 * Example: For X/Y Diagrams, we need to specify an X and Y column, and an optional group column, so 3 columns make sense.
	 * Some plot provider however do not limit the number of columns, so -1 is the value to use.
	 * @param config the configuration for this chart, to calculate the columns
	 * @return -1 if no limit exists, the maximum number of columns otherwise
	 */
	public int getMaxNumberOfColumns(ChartPlotConfiguration config);
	
	/**
	 * Whether this chart supports a third axis.
	 * @return <code>false</code> by default
	 */
	public default boolean hasZAxis() {
		// Providers without a third axis keep this default. It is independent of hasColorAxis, so
		// each must be overridden separately.
		return false;
	}
	
	/**
	 * Whether the Z axis has a color assigned to it.
	 * @param config the configuration of the plot
	 * @param data the chart data
	 * @return <code>false</code> by default
	 */
	public default boolean hasColorAxis(ChartPlotConfiguration config, ChartData data) {
		// The default ignores both arguments, so it returns false whatever configuration and data
		// are passed, including null.
		return false;
	}
	
	/**
	 * Whether the plot supports a mix of combinable but differently typed charts. 
	 * E.g. we might mix common XY diagrams with spline plots at some point, but a heatmap should be plotted alone.
	 * @return true if we can mix with different charts, false otherwise 
	 */
	public boolean isCombinable();
	
	/**
	 * Whether this chart supports a dedicated X axis column.
	 * @param config the plot configuration to check for the currently active aggregations
	 * @return true if a dedicated X axis column is supported, false otherwise.
	 */
	public boolean supportsXAxisColumn(ChartPlotConfiguration config);
	
	/**
	 * Whether this plot type can be polar.
	 * If true, we need to add the polar option.
	 * @return if this plot type can be polar
	 */
	public boolean canBePolar();
	
	/**
	 * Whether this plot type uses stacking.
	 * If true, then the stacking options need to be included.
	 * @return if stacking is supported for this plot type
	 */
	public boolean isStackingSupported();
	
	/**
	 * The aggregation support of this plot. None, single group support or two groups for aggregations are available. 
	 * @return the aggregation support for this plot
	 */
	public AggregationSupport getAggregationSupport();
	
	/**
	 * Plot type to use for the highcharts generation. 
	 * @return the plot type to use in the generated highchart description
	 */
	public String getPlotType();
	
	/**
	 * Data matching result for this plot type. Higher value is better.
	 * @param data the data to check
	 * @return the matching result for this plot type
	 */
	public MatchingResult getMatchingFactorForData(ChartData data);

	/**
	 * Return additional column requirements for this plot provider.
	 * @param plotConfiguration the current plot configuration
	 * @return the list of additional configuration options for this provider's plot, <code>null</code> if no additional columns are needed.
	 */
	public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfiguration);
	
	/**
	 * Fill chart configuration with suggested defaults from provider.
	 * @param chartConfig the chart configuration to fill
	 * @param data the data to use for generating the chart configuration
	 */
	public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration chartConfig, ChartData data);

	/**
	 * Fill a plot configuration with suggested defaults from the provider.
	 * @param config the plot configuration to fill
	 * @param defaultAggregation the default aggregation to use if none is set by the {@link PlotProvider#getAggregationSupport()}
	 * @param data the data to use for generating the plot configuration
	 */
	public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration config, String defaultAggregation, ChartData data);
	
	/**
	 * Convert the chart configuration to a list of chart configurations for drawing.
	 * Normally, that means that one chart configuration is required for one data drawing step,
	 * but we might split up the chart configuration into more chart configurations if the plot
	 * provider requires a maximum number of columns. For example, if we could use 10 columns,
	 * but only 7 columns are supported by the provider, we need two chart configurations for one
	 * chart configuration from the GUI.
	 * @param chartConfig the chart configuration to convert
	 * @param chartData the chart data
	 * @return the list of chart configurations for drawing
	 * @throws ChartConfigurationException 
	 */
	public List<ChartConfiguration> convertToDrawConfigurations(ChartConfiguration chartConfig, ChartData chartData) throws ChartConfigurationException;

	/**
	 * Whether the plot is a meta plot, so the plotting of the real plots is delegated to other plots. 
	 * If this is true, there is no need for the plot builder creation.
	 * @return a boolean indicating whether the plot is a meta plot
	 */
	public default boolean isMetaProvider() {
		// Regular providers keep false, so a plot builder is still expected for them.
		return false;
	}

}
