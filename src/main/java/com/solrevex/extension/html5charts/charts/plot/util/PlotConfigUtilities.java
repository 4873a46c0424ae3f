package com.solrevex.extension.html5charts.charts.plot.util;

import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.plot.provider.MatchingResult;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;
import com.solrevex.extension.html5charts.charts.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A collection of methods that help with plot configuration.
 *
 */
public enum PlotConfigUtilities {

    /**
     * The singleton instance
     */
    INSTANCE;

    /**
     * Returns the plot providers that are best suited for the given data.
     *
     * @param data The data container.
     * @param count The number of results. Must be at least 1.
     * @param onlyCombinable If {@code true} only combinable plot types are returned.
     * @param availablePlotTypes The available plot types or {@code null} if all plot types are allowed.
     * @return The plot providers, sorted descending by score * usageFactor.
     */
    public List<PlotProvider> getSuggestedDefaultPlotProvider(final ChartData data, final int count,
                                                                                final boolean onlyCombinable,
                                                                                final List<String> availablePlotTypes) {
        if (data == null) {
            throw new IllegalArgumentException("data must not be null!");
        }
        if (count < 1) {
            throw new IllegalArgumentException("count must not be < 1!");
        }
        // An empty list is rejected because the fallback below reads types.get(0); with no types
        // there would be nothing to fall back to.
        if (availablePlotTypes != null && availablePlotTypes.isEmpty()) {
            throw new IllegalArgumentException("availablePlotTypes must not be empty!");
        }
        final List<Pair<PlotProvider, MatchingResult>> providerAndScoreList = new ArrayList<>();
        // check all available plot types and get the respective matching score
        final List<String> types = availablePlotTypes != null ? availablePlotTypes : getAllPlotTypes();
        for (final String type : types) {
            // Each type is resolved through the registry on every call, so the result reflects the
            // providers registered at that moment.
            PlotProvider provider = HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(type);
            if (provider == null || (onlyCombinable && !provider.isCombinable())) {
                continue;
            }
            final MatchingResult result = provider.getMatchingFactorForData(data);
            // Only providers with a positive score take part in the ranking; a score of 0 or less
            // means the provider does not fit the data.
            if (result.getMatchingScore() > 0) {
                providerAndScoreList.add(new Pair<>(provider, result));
            }
        }
        // sort descending by score * usage factor
        providerAndScoreList.sort((p1, p2) -> Double.compare(p2.getSecond().getMatchingScore() * p2.getSecond().getUsageFactor(),
                p1.getSecond().getMatchingScore() * p1.getSecond().getUsageFactor()));
        // When no provider scored above 0, the first type in the list is returned with score 0 and
        // usage factor 0, so the result is never empty.
        if (providerAndScoreList.isEmpty()) {
            // at least one alternative
            providerAndScoreList.add(new Pair<>(HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(types.get(0)),
                    new MatchingResult() {
                        @Override
                        public int getMatchingScore() {
                            return 0;
                        }

                        @Override
                        public double getUsageFactor() {
                            return 0d;
                        }
                    }));
        }
        // The list is cut to count entries and may be shorter. Example: scores 4 with factor 0.5
        // (2.0) and 3 with factor 1.0 (3.0) put the second provider first.
        return providerAndScoreList.stream()
                .limit(count)
                .map(Pair::getFirst)
                .collect(Collectors.toList());
    }

    /**
     * Returns the plot providers that are best suited for the given data, leaving out the excluded plot types.
     *
     * @param excludedPlotTypes The plot types never suggested, or {@code null} if none is left out.
     * @see #getSuggestedDefaultPlotProvider(ChartData, int, boolean, List)
     */
    public List<PlotProvider> getSuggestedDefaultPlotProvider(final ChartData data, final int count,
                                                                                final boolean onlyCombinable,
                                                                                final List<String> excludedPlotTypes,
                                                                                final List<String> availablePlotTypes) {
        List<String> types = availablePlotTypes;
        if (excludedPlotTypes != null) {
            types = (types != null ? types : getAllPlotTypes()).stream()
                    .filter(t -> !excludedPlotTypes.contains(t)).collect(Collectors.toList());
        }
        return getSuggestedDefaultPlotProvider(data, count, onlyCombinable, types);
    }

    /**
     * Checks if a color axis is required according to the registered plot providers for the given configuration. This can
     * happen for instance when using a heatmap.
     *
     * @param configuration The chart configuration.
     * @param data The data for the configuration.
     * @return {@code true} if a color axis is required; {@code false} otherwise.
     */
    public boolean isColorAxisRequired(final ChartConfiguration configuration, final ChartData data) {
        // Returns true at the first plot whose provider needs a color axis. Plot types without a
        // registered provider are skipped, and an empty plot list gives false.
        for(final ChartPlotConfiguration plotConfig : configuration.getPlotConfigurations()){
            final PlotProvider plotProvider = HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(plotConfig.getPlotType());
            if(plotProvider != null && plotProvider.hasColorAxis(plotConfig, data)){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a z axis is required according to the registered plot providers for the given configuration. This can
     * happen for instance when using a bubble chart.
     *
     * @param configuration The chart configuration.
     * @return {@code true} if a z axis is required; {@code false} otherwise.
     */
    public boolean isZAxisRequired(final ChartConfiguration configuration) {
        // Unlike the color axis check, this depends only on the provider and not on the data.
        // Unregistered plot types are skipped.
        for(final ChartPlotConfiguration plotConfig : configuration.getPlotConfigurations()){
            final PlotProvider plotProvider = HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(plotConfig.getPlotType());
            if(plotProvider != null && plotProvider.hasZAxis()){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all plot types that are available through the given filter and also combinable.
     * @param availablePlotTypes The available plot types. If {@code null} all registered plot types are allowed.
     * @return The combinable plot types.
     */
    public List<String> getCombinablePlotTypes(final List<String> availablePlotTypes){
        // The order of the input is kept. Types without a registered provider are dropped, and
        // each result is the provider's own plot type name.
        final List<String> types = availablePlotTypes == null ? getAllPlotTypes() : availablePlotTypes;
        return types.stream()
                .map(t -> HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(t))
                .filter(Objects::nonNull)
                .filter(PlotProvider::isCombinable)
                .map(PlotProvider::getPlotType)
                .collect(Collectors.toList());
    }

    /**
     * Returns all plot types of this instance, map types included (map plots are registered as plot providers too).
     *
     * @return The available plot and map types.
     */
    public List<String> getAllPlotAndMapTypes() {
        return getAllPlotTypes();
    }

    /**
     * Returns all available plot types available in this instance.
     *
     * @return The available plot types.
     */
    public List<String> getAllPlotTypes(){
        // The order follows the list returned by the plot registry.
        List<PlotProvider> registeredPlotProviders = HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getRegisteredPlotProviders();
        return registeredPlotProviders.stream().map(PlotProvider::getPlotType).collect(Collectors.toList());
    }
}
