package com.solrevex.extension.html5charts.charts.plot;

import com.solrevex.extension.html5charts.charts.event.PlotRegistryEventListener;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;

import java.util.List;

/**
 * Registry for the different plot providers that are available to create HighCharts plots.
 */
public interface PlotRegistry {

	/**
	 * Register a plot provider to be used by the {@link HTML5ChartGenerationService}
	 * @param provider the provider to register
	 */
	public void registerPlotProvider(PlotProvider provider);

	/**
	 * Unregister a Plot provider from the registry.
	 * @param provider the provider to unregister
	 */
	public void unregisterPlotProvider(PlotProvider provider);

	/**
	 * Retrieve a provider for the specified type.
	 * @param plotType the plot type
	 * @return the configuration provider for this plot type
	 */
	public PlotProvider getPlotProvider(String plotType);

	/**
	 * Return the list of registered Plot providers.
	 * @return the list of supported plot providers
	 */
	public List<PlotProvider> getRegisteredPlotProviders();

	/**
	 * Add an event listener to get events concerning the plot registry
	 * @param plotRegistryEventListener the listener to add
	 */
	public void addEventListener(PlotRegistryEventListener plotRegistryEventListener);

	/**
	 * Remove an event listener from the plot registry
	 * @param plotRegistryEventListener the listener to remove
	 */
	public void removeEventListener(PlotRegistryEventListener plotRegistryEventListener);

}
