package com.solrevex.extension.html5charts.charts.event;

import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;

import java.util.EventListener;

/**
 * A Listener that is called when the registration status in the {@link PlotRegistry} changes.
 *
 */
public interface PlotRegistryEventListener extends EventListener {

	/**
	 * Called when the registration status of the {@code provider} changes.
	 *
	 * @param event
	 *            the event that occurred
	 * @param provider
	 *            the provider for which the event occurred
	 */
	void plotProviderRegistrationChanged(final PlotRegistryEvent event, final PlotProvider provider);

}
