/*
 * Describes a sankey plot built from one numerical value column and two nominal columns stored as
 * "from" and "to" additional columns. getMatchingFactorForData scores how well a data set fits
 * this shape. fillChartConfigurationWithSuggestedDefaults builds a fresh plot configuration
 * through fillPlotConfigurationWithSuggestedDefaults. Both the scorer and the defaults call
 * getBestDiverseNominalColumns(data, 5, 2), so a data set that scores above zero also yields the
 * two from/to columns. Drawing is handed to the sankey description builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5SankeyChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provider for sankey plots.
 */
public class HTML5SankeyPlotProvider extends HTML5PlotProvider {

    /**
     * Type.
     */
    public static final String TYPE = "sankey";

    /**
     * Column for the "from" value.
     */
    public static final String PLOT_COLUMN_SANKEY_FROM = "sankey_from";
    /**
     * Column for the "to" value.
     */
    public static final String PLOT_COLUMN_SANKEY_TO = "sankey_to";

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        // Only the main value column is restricted here; the from/to columns are declared as
        // nominal in getAdditionalConfigurations.
        return Arrays.asList(DataType.NUMERICAL);
    }

    @Override
    public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
        // getMatchingFactorForData compares the row count against this cap, so data with more than
        // 100 rows scores 0.
        return 100;
    }

    @Override
    public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
        // A single value column; the defaults set at most one.
        return 1;
    }

    @Override
    public boolean isCombinable() {
        return false;
    }

    @Override
    public boolean supportsXAxisColumn(final ChartPlotConfiguration plotConfig) {
        return false;
    }

    @Override
    public boolean canBePolar() {
        return false;
    }

    @Override
    public boolean isStackingSupported() {
        return false;
    }

    @Override
    public AggregationSupport getAggregationSupport() {
        return AggregationSupport.NONE;
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int matchingFactor = 0;

        // The empty configuration only satisfies the signature; this provider returns 100 whatever
        // configuration it is given.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
            List<String> diverseNominalColumns = ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 5, 2);

            // All three conditions must hold, otherwise the score stays 0.
            if (data.size() >= 2 && diverseNominalColumns.size() >= 2 && numberOfNumericalColumns > 0) {

                // Example: 1 numerical column, exactly 2 diverse nominal columns and 50 rows give
                // 20 + 30 + 30 + min(20, 50) = 100; the same data with only 2 rows gives 80.
                matchingFactor += 20;

                // bonus: we have exactly one numerical
                if (numberOfNumericalColumns == 1) {
                    matchingFactor += 30;
                }

                // bonus: we have exactly two diverse columns
                if (diverseNominalColumns.size() == 2) {
                    matchingFactor += 30;

                    if (data.size() >= 3) {
                        // The row bonus is capped at 20, so rows beyond the twentieth add nothing.
                        matchingFactor += Math.min(20, data.size());
                    }
                }
            }
        }

        return new PlotMatchResult(matchingFactor, 0);
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        // Both entries are nominal column slots, read back by key from the plot configuration's
        // additional columns.
        List<ProviderConfiguration> list = new ArrayList<>(2);
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_SANKEY_FROM, true, false, DataType.NOMINAL));
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_SANKEY_TO, true, false, DataType.NOMINAL));
        return list;
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
        // Null is passed as the category column because this provider supports no x axis column,
        // and the fill method below does not read it.
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);

        // Replaces any existing plot configurations with this single one.
        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryColumn, final ChartData data) {
        plotConfig.setPlotType(TYPE);

        // Takes the first candidate only; when there is none, the configuration's columns are left
        // unchanged.
        String bestNumericalCol = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this).stream().findFirst().orElse(null);
        if (bestNumericalCol != null) {
            plotConfig.setColumns(Collections.singletonList(bestNumericalCol));
        }
        List<String> diverseNominalColumns = ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 5, 2);
        // From/to are set only when two candidates exist: the first becomes "from", the second
        // "to". With fewer, the additional columns stay as they were.
        if (diverseNominalColumns.size() >= 2) {
            Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
            additionalColumns.put(PLOT_COLUMN_SANKEY_FROM, diverseNominalColumns.get(0));
            additionalColumns.put(PLOT_COLUMN_SANKEY_TO, diverseNominalColumns.get(1));
            // Writing the map back keeps the update from depending on getAdditionalColumns
            // returning the live map.
            plotConfig.setAdditionalColumns(additionalColumns);
        }
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        // A new builder is created on each call.
        return new HTML5SankeyChartDescriptionPlotBuilder();
    }

}
