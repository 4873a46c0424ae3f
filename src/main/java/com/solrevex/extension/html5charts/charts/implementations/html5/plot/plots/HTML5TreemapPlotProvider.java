/*
 * Treemap provider that draws one numerical column as areas, named by a name column and grouped by
 * a nominal group column, optionally colored by a numerical column. getMatchingFactorForData rates
 * data against a row limit. fillPlotConfigurationWithSuggestedDefaults turns on aggregation for
 * large data or assigns the name column for small data, then sets the group column. The provider
 * opts out of combining, the x-axis column, polar mode and stacking, and supports aggregation by
 * two groups.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5TreemapChartDescriptionPlotBuilder;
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
 * Plot provider for a treemap plot.
 */
public class HTML5TreemapPlotProvider extends HTML5AbstractSeriesPlotProvider {

    public static final String TYPE = "treemap";
    /**
     * Keys into the plot's additional-column map; they match the column configurations declared in
     * getAdditionalConfigurations, and hasColorAxis reads the color key.
     */
    public static final String PLOT_COLUMN_TREEMAP_NAME = "treemap_name";
    public static final String PLOT_COLUMN_TREEMAP_GROUP = "treemap_group";
    public static final String PLOT_COLUMN_TREEMAP_COLOR = "treemap_color";

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        return Arrays.asList(DataType.NUMERICAL);
    }

    @Override
    public int getMaxNumberOfColumns(ChartPlotConfiguration plotConfig) {
        return 1; // only allows one numerical column
    }

    @Override
    public long getMaxSupportedDataPoints(ChartPlotConfiguration plotConfig) {
        // With aggregation enabled the limit is Integer.MAX_VALUE, otherwise 2000 rows.
        if (plotConfig.getAggregationConfiguration().isEnabled()) {
            return Integer.MAX_VALUE;
        }
        return 2000;
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int score = 0;

        int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

        // The limit comes from an empty treemap configuration rather than a caller's
        // configuration, so a caller's aggregation setting does not change it.
        if (data.size() > getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            // Above the limit the score is 25 if there is a numerical column and a nominal
            // grouping column, else 0.
            if (numberOfNumericalColumns > 0) {
                String nomColorColName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
                if (nomColorColName != null) {
                    score += 25;
                }
            }
        } else {
            String catColName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
            String nomColName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
            // Below the limit, scoring needs a category column, more than one row and a numerical
            // column; otherwise the score stays 0.
            if ((catColName != null)
                    && (data.size() > 1)
                    && (numberOfNumericalColumns > 0)) {
                score += 25;

                if (numberOfNumericalColumns > 1) {
                    score += 25;
                }

                if (numberOfNumericalColumns > 10) {
                    score -= 2 * (numberOfNumericalColumns / 10);
                }
                // Worked example: 2 numerical columns, 80 rows and a grouping column give 25+25,
                // then -20 and -40 (0.5*80, the double result narrowed back to int by the compound
                // assignment), then +10, for a score of 0.
                if (data.size() > 50) { // treemaps do not look nice with more values
                    score -= 20;
                    score -= 0.5 * data.size();
                }

                if (nomColName != null) {
                    score += 10;
                }
            }
        }
        return new HTML5PlotProvider.PlotMatchResult(score, 0.6);
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        List<ProviderConfiguration> result = new ArrayList<>(3);
        // Entries come in the order name, group, color; name and group take nominal or date-time
        // columns, color takes only numbers.
        result.add(new ProviderColumnConfiguration(PLOT_COLUMN_TREEMAP_NAME, true, false,
                new DataType[]{DataType.NOMINAL, DataType.DATE_TIME}));
        result.add(new ProviderColumnConfiguration(PLOT_COLUMN_TREEMAP_GROUP, false, false,
                new DataType[]{DataType.NOMINAL, DataType.DATE_TIME}));
        result.add(new ProviderColumnConfiguration(PLOT_COLUMN_TREEMAP_COLOR, false, true, new DataType[]{DataType.NUMERICAL}));
        return result;
    }

    @Override
    public boolean isCombinable() {
        return false; // makes no sense to combine with other series
    }

    @Override
    public boolean supportsXAxisColumn(final ChartPlotConfiguration plotConfig) {
        return false; //makes no sense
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
        return AggregationSupport.TWO_GROUPS;
    }

    @Override
    public boolean hasColorAxis(final ChartPlotConfiguration plotConfig, final ChartData data) {
        // Unlike scatter, any set color column counts; its type is not checked against data.
        return ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getAdditionalColumns().get(PLOT_COLUMN_TREEMAP_COLOR));
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
        // The category argument is null since treemaps take no x-axis column, and the chart keeps
        // exactly this one plot.
        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, null, data);
        configuration.setPlotConfigurations(Collections.singletonList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryColumn,
                                                           final ChartData data) {
        plotConfig.setPlotType(TYPE);

        List<String> bestNumericalPlotColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this);

        // The first best numerical column becomes the single plot column; with no numerical column
        // the configured columns are left as they were.
        String yColName = bestNumericalPlotColumns.stream().findFirst().orElse(null);
        if (yColName != null) {
            plotConfig.setColumns(Collections.singletonList(yColName));
            bestNumericalPlotColumns.remove(yColName);
        }

        Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();

        String catColName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
        String colorColumnName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
        // Uses >=, so data exactly at the limit is aggregated here although the scoring treats it
        // as within the limit. An aggregation that is already enabled is left unchanged, group-by
        // columns included. Below the limit the category column names the areas instead.
        if (data.size() >= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            if (!plotConfig.getAggregationConfiguration().isEnabled()) {
                plotConfig.getAggregationConfiguration().setEnabled(true);
                if (colorColumnName != null) {
                    plotConfig.getAggregationConfiguration().setGroupByColumns(Collections.singletonList(colorColumnName));
                }
            }
        } else {
            if (catColName != null) {
                additionalColumns.put(PLOT_COLUMN_TREEMAP_NAME, catColName);
            }
        }

        // The nominal grouping column groups the areas (the color column takes numbers only),
        // whether or not aggregation was enabled above.
        if (colorColumnName != null) {
            additionalColumns.put(PLOT_COLUMN_TREEMAP_GROUP, colorColumnName);
        }
        plotConfig.setAdditionalColumns(additionalColumns);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5TreemapChartDescriptionPlotBuilder();
    }
}
