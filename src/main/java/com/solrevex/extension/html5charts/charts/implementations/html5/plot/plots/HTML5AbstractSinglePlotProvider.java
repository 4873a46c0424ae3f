/*
 * Supplies the shared answers for plot providers that draw just one series: one value column, no
 * stacking, no combining with other plots, no polar form, single-group aggregation and no extra
 * configuration options. The row limit is 500 unless aggregation is enabled on the plot
 * configuration. getMatchingFactorForData scores data against that limit so this provider can be
 * ranked. A subclass only has to add its plot type, and may override the scoring or the builder;
 * createPlotBuilder returns a single-series description builder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5SingleSeriesChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.Collections;
import java.util.List;

/**
 * Common super class for all providers which are limited to one series.
 * <p>
 * It implements common methods of the abstract plot provider.
 */
public abstract class HTML5AbstractSinglePlotProvider extends HTML5AbstractSeriesPlotProvider {

    @Override
    public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
        // With aggregation enabled the limit is lifted to Integer.MAX_VALUE; otherwise at most 500
        // rows are accepted.
        if (plotConfig.getAggregationConfiguration().isEnabled()) {
            return Integer.MAX_VALUE;
        }
        return 500L;
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        return Collections.emptyList();
    }

    @Override
    public boolean isStackingSupported() {
        return false;
    }

    @Override
    public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
        return 1;
    }

    @Override
    public boolean isCombinable() {
        return false;
    }

    @Override
    public boolean canBePolar() {
        return false;
    }

    @Override
    public AggregationSupport getAggregationSupport() {
        return AggregationSupport.SINGLE_GROUP;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int matchingScore = 0;

        final String bestGroupingNominalColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
        final String bestCategoryNominalColumn = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);

        // The limit is checked against a freshly created empty configuration of this plot type,
        // not the user's one. Within the limit, a category column plus at least one numeric column
        // earns 50. Fewer than 20 rows adds 50, and above 5 rows each row costs 2. So 10 rows give
        // 50+50-20 = 80, 30 rows give 50-60 = -10, and 4 rows give 100.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            final int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
            if (bestCategoryNominalColumn != null && numberOfNumericalColumns > 0) {
                matchingScore += 50;

                if (data.size() < 20) {
                    matchingScore += 50;
                }
                if (data.size() > 5) {
                    matchingScore -= 2 * data.size();
                }
            }
        } else {
            // Over the limit, only the presence of a grouping nominal column counts, for 75.
            if (bestGroupingNominalColumn != null) {
                matchingScore += 75;
            }
        }

        return new HTML5PlotProvider.PlotMatchResult(matchingScore, 0.25);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5SingleSeriesChartDescriptionPlotBuilder();
    }
}
