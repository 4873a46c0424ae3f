/*
 * Offers the word cloud chart type, which draws a single nominal column with no x axis, no
 * stacking, no aggregation, no polar mode, and cannot be combined with other plots.
 * getMatchingFactorForData scores data by whether a diverse nominal column with at most 500
 * distinct values exists and by how many numerical columns compete with it. The suggested defaults
 * pick the first such nominal column, and createPlotBuilder supplies the builder that draws the
 * chart.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5WordcloudChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * HTML5wordcloud.
 *
 */
public class HTML5WordcloudPlotProvider extends HTML5PlotProvider {

    public static final String TYPE = "wordcloud";

    /**
     * Key of the optional numerical weight column.
     */
    public static final String PLOT_COLUMN_WEIGHT = "weight";

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        return Arrays.asList(DataType.NOMINAL);
    }

    @Override
    public long getMaxSupportedDataPoints(ChartPlotConfiguration config) {
        // Integer.MAX_VALUE as a long, so the row limit is far above any row count an int can
        // hold.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxNumberOfColumns(ChartPlotConfiguration currentPlotConfig) {
        return 1;
    }

    @Override
    public boolean isCombinable() {
        return false;
    }

    @Override
    public boolean supportsXAxisColumn(ChartPlotConfiguration currentPlotConfig) {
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
    public PlotMatchResult getMatchingFactorForData(ChartData data) {
        int score = 0;

        int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
        //looks for diverse nominal columns with at most 500 distinct values
        List<String> bestDiverseNominalColumns = ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 2, 4);

        // Only when at least one candidate column has 500 or fewer distinct values does the score
        // rise above 0; the same test chooses the default column below.
        if (bestDiverseNominalColumns.stream().anyMatch(colName -> data.getColumn(colName).getStatistics().getDistinctNominalValueCount() <= 500)) {
            score += 25;

            // Data with no numerical columns favors a word cloud most, scoring 25 + 75 = 100.
            if (numberOfNumericalColumns == 0) {
                score += 75;
            } else if (numberOfNumericalColumns <= 2) {
                score += 25;
            } else {
                // Three or more numerical columns subtract their count, so 5 of them give 25 - 5 =
                // 20.
                score -= numberOfNumericalColumns;
            }

            if (numberOfNumericalColumns > 0 && data.size() < 50) {
                score -= 20;
                // A further penalty depends on the row count: with 30 rows, 80 % 30 = 20, so one
                // numerical column gives 25 + 25 - 20 - 20 = 10.
                score -= 80 % data.size();
            }
        }

        return new PlotMatchResult(score, 0.65);
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {
        List<ProviderConfiguration> list = new ArrayList<>(2);

        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_WEIGHT, false, false, DataType.NUMERICAL));

        return list;
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration configuration, ChartData data) {
        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);

        /* 2.) Set the default columns for the plot configuration */
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration plotConfig, String categoryColumn, ChartData data) {
        plotConfig.setPlotType(TYPE);

        // Uses the same candidates and distinct-value limit as the scoring; if none qualifies, the
        // plot columns are left unset.
        ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 2, 4).stream()
                .filter(colName -> data.getColumn(colName).getStatistics().getDistinctNominalValueCount() <= 500)
                .findFirst()
                .ifPresent(bestDiverseNominalCol -> plotConfig.setColumns(Arrays.asList(bestDiverseNominalCol)));
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5WordcloudChartDescriptionPlotBuilder();
    }
}
