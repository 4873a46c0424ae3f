/*
 * Keeps a thread-safe table of plot providers keyed by each provider's plot type, which the
 * constructor pre-fills with the built-in HTML5 providers. A LinkedHashMap keeps insertion order,
 * so getRegisteredPlotProviders lists providers in the order they were registered. Register and
 * unregister both check the provider and its type, then change the map, and only then call
 * fireRegistryEvent. That helper tells every listener on the caller's thread while it holds the
 * listener list's lock. Lookups go straight to the synchronized map, and the one iteration, the
 * list copy, locks the map itself.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot;

import com.solrevex.extension.html5charts.charts.event.PlotRegistryEvent;
import com.solrevex.extension.html5charts.charts.event.PlotRegistryEventListener;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5AndrewsCurvesPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5AreaPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5AreaSplinePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5AreaStepPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5BarPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5BellcurvePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5BoxplotPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ColumnPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5DeviationPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5FunnelPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5HeatmapPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5HistogramPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5LinePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5PackedBubblePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ParallelCoordinatesPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ParetoPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5PiePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5PyramidPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5RangeAreaPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5RangeAreaSplinePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5RangeAreaStepPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5RangeColumnPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5RangeErrorbarPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5SankeyPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5Scatter3DPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ScatterMatrixProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5ScatterPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5SplinePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5StepLinePlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5StreamgraphPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5TreemapPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5VectorPlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.HTML5WordcloudPlotProvider;
import com.solrevex.extension.html5charts.charts.plot.PlotRegistry;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This plot provider registry contains all plot providers of the HTML chart extension which can be extended using the
 * extension API.
 * <p>
 * The created plot registry is thread-safe.
 *
 */
public final class HTML5HighChartsPlotRegistry implements PlotRegistry {

    /**
     * Single map operations, putIfAbsent and remove included, are atomic through the
     * synchronizedMap wrapper. Iterating over a view such as values() is not atomic, so every
     * iteration must hold the map's own lock, as getRegisteredPlotProviders does.
     */
    private final Map<String, PlotProvider> registeredProviders = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Listener add and remove calls are synchronized, and fireRegistryEvent holds this list's lock
     * for the whole notification loop. Because the loop runs under that lock, a listener should
     * not add or remove listeners from inside its own callback.
     */
    private final List<PlotRegistryEventListener> listeners = Collections.synchronizedList(new ArrayList<>());


    // ************************************************
    // * INITIALIZATION
    // ***********************************************/

    /**
     * Creates a new built-in high chart plot registry and pre-registers all available plot provider
     * implementations.
     */
    public HTML5HighChartsPlotRegistry() {
        // The order of these calls sets the order in which getRegisteredPlotProviders returns the
        // built-ins. No listener can exist yet, so none of these registrations reaches anyone. If
        // two built-ins reported the same plot type, the second call would throw
        // IllegalArgumentException out of the constructor.
        this.registerPlotProvider(new HTML5LinePlotProvider());
        this.registerPlotProvider(new HTML5StepLinePlotProvider());
        this.registerPlotProvider(new HTML5SplinePlotProvider());
        this.registerPlotProvider(new HTML5AreaPlotProvider());
        this.registerPlotProvider(new HTML5AreaStepPlotProvider());
        this.registerPlotProvider(new HTML5AreaSplinePlotProvider());
        this.registerPlotProvider(new HTML5StreamgraphPlotProvider());
        this.registerPlotProvider(new HTML5ScatterPlotProvider());
        this.registerPlotProvider(new HTML5ScatterMatrixProvider());
        this.registerPlotProvider(new HTML5Scatter3DPlotProvider());
        this.registerPlotProvider(new HTML5ColumnPlotProvider());
        this.registerPlotProvider(new HTML5BarPlotProvider());
        this.registerPlotProvider(new HTML5HeatmapPlotProvider());
        this.registerPlotProvider(new HTML5TreemapPlotProvider());
        this.registerPlotProvider(new HTML5HistogramPlotProvider());
        this.registerPlotProvider(new HTML5BoxplotPlotProvider());
        this.registerPlotProvider(new HTML5BellcurvePlotProvider());
        this.registerPlotProvider(new HTML5PiePlotProvider());
        this.registerPlotProvider(new HTML5FunnelPlotProvider());
        this.registerPlotProvider(new HTML5PyramidPlotProvider());
        this.registerPlotProvider(new HTML5PackedBubblePlotProvider());
        this.registerPlotProvider(new HTML5RangeColumnPlotProvider());
        this.registerPlotProvider(new HTML5RangeErrorbarPlotProvider());
        this.registerPlotProvider(new HTML5RangeAreaPlotProvider());
        this.registerPlotProvider(new HTML5RangeAreaStepPlotProvider());
        this.registerPlotProvider(new HTML5RangeAreaSplinePlotProvider());
        this.registerPlotProvider(new HTML5VectorPlotProvider());
        this.registerPlotProvider(new HTML5SankeyPlotProvider());
        this.registerPlotProvider(new HTML5DeviationPlotProvider());
        this.registerPlotProvider(new HTML5ParallelCoordinatesPlotProvider());
        this.registerPlotProvider(new HTML5AndrewsCurvesPlotProvider());
        this.registerPlotProvider(new HTML5ParetoPlotProvider());
        this.registerPlotProvider(new HTML5WordcloudPlotProvider());
    }


    // ************************************************
    // * METHODS
    // ***********************************************/

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerPlotProvider(final PlotProvider provider) {
        // A null provider is rejected before getPlotType is called on it.
        if (provider == null) {
            throw new IllegalArgumentException("provider must not be null!");
        }
        // The check trims the type, so a type of only spaces is rejected. The map key, however, is
        // the untrimmed string, so "line" and " line" would count as two different types.
        final String type = provider.getPlotType();
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("type must not be null or empty!");
        }

        // putIfAbsent checks and inserts in one atomic step. If two threads register the same type
        // at once, exactly one succeeds, and the provider already stored stays in place. The
        // failing call throws before any event is fired.
        if (this
                .registeredProviders
                .putIfAbsent(type, provider) != null) {
            throw new IllegalArgumentException("Plot type " + type + " already registered!");
        }

        // The event fires only after the map holds the new provider, so a listener calling
        // getPlotProvider for this type already gets it back.
        this.fireRegistryEvent(PlotRegistryEvent.RegistrationEvent.PLOT_PROVIDER_REGISTERED,
                               provider);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterPlotProvider(final PlotProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("provider must not be null!");
        }
        // Removal goes by plot type alone. A different instance that reports the same type
        // therefore removes whichever provider is registered under that type.
        final String type = provider.getPlotType();
        if (type == null || type.trim().isEmpty()) {
            throw new IllegalArgumentException("Plot type must not be null or empty!");
        }
        final PlotProvider removedProvider = this
                .registeredProviders
                .remove(type);
        // If nothing was registered under the type, the call does nothing and fires no event. When
        // an event is fired, it carries the provider that was actually removed, not the argument.
        if (removedProvider != null) {
            this.fireRegistryEvent(PlotRegistryEvent.RegistrationEvent.PLOT_PROVIDER_UNREGISTERED,
                                   removedProvider);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PlotProvider getPlotProvider(final String type) {
        // The result is null for any type that is not registered. A null type also yields null,
        // because registration never stores a null key.
        return this
                .registeredProviders
                .get(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PlotProvider> getRegisteredPlotProviders() {
        // The map's lock is held while the ArrayList constructor walks values(), so no
        // registration can change the map mid-copy. The returned list is a snapshot: callers may
        // modify it without affecting the registry.
        synchronized (this.registeredProviders) {
            return new ArrayList<>(this
                                           .registeredProviders
                                           .values()
            );
        }

    }

    @Override
    public void addEventListener(final PlotRegistryEventListener listener) {
        // A null listener is rejected. The same listener may be added twice, and it then receives
        // each event twice.
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null!");
        }
        this.listeners.add(listener);
    }

    @Override
    public void removeEventListener(final PlotRegistryEventListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener must not be null!");
        }
        // The list's remove drops only the first occurrence that equals the argument. A listener
        // that was never added is silently ignored.
        this.listeners.remove(listener);
    }


    // ************************************************
    // * HELPER METHODS
    // ***********************************************/

    private void fireRegistryEvent(final PlotRegistryEvent.RegistrationEvent type,
                                   final PlotProvider provider) {
        // Holding the lock keeps the listener set fixed for the loop. It also means that
        // addEventListener and removeEventListener on other threads wait until every listener has
        // returned. Each listener receives its own new PlotRegistryEvent instance.
        synchronized (this.listeners) {
            this.listeners
                    .forEach(listener -> listener
                            .plotProviderRegistrationChanged(new PlotRegistryEvent(type),
                                                             provider));
        }
    }
}
