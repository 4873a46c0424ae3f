/*
 * Base behaviour for HTML5 providers that draw numerical series against an x axis. It sets the
 * limits on data points and columns, the capability flags, one optional color-group column, and
 * suggested default configurations. Several answers depend on two things together: the
 * getAggregationSupport value a subclass returns, and whether the given plot configuration has
 * aggregation enabled. When both hold, the data-point limit rises to Integer.MAX_VALUE, no x-axis
 * column is supported, and a mapped color group cuts the limit to one column.
 * fillChartConfigurationWithSuggestedDefaults picks an x column, builds a plot configuration and
 * hands it to fillPlotConfigurationWithSuggestedDefaults. That method chooses the columns and may
 * switch on aggregation for large or purely categorical data.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5SeriesChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This plot provider provides common helper methods for all plots which only require an abstract x and y axis. To
 * provide a suggested plot type default for the given data sets, this provider inspects the given
 * data.
 * <p>
 * This provider enforces a maximum XY-series limit of 100.
 *
 */
public abstract class HTML5AbstractSeriesPlotProvider extends HTML5PlotProvider {

    /**
     * The maximum number of columns to allow on the y axis.
     */
    public static final int    MAX_COLUMNS = 100;

    /**
     * The name of the key for the color groups.
     */
    public static final String PLOT_COLUMN_COLOR_GROUP = "color_group";


    // ************************************************
    // * METHODS
    // ***********************************************/

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        // Only numerical columns are offered as plot columns.
        return Collections.singleton(DataType.NUMERICAL);
    }

    @Override
    public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
        // A provider returning AggregationSupport.NONE gets 1,000,000 no matter what the
        // configuration says. The higher Integer.MAX_VALUE limit applies only when aggregation is
        // both supported and enabled in plotConfig.
        if (this.getAggregationSupport() != AggregationSupport.NONE && plotConfig
                .getAggregationConfiguration()
                .isEnabled()) {
            return Integer.MAX_VALUE;
        }
        return 1000000;
    }

    @Override
    public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
        // The color_group entry counts only if it is present and non-null. For example, with
        // aggregation supported and enabled and color_group mapped, the result is 1; if any of the
        // three conditions fails, it is 100.
        if (this.getAggregationSupport() != AggregationSupport.NONE
                && plotConfig.getAggregationConfiguration().isEnabled()
                && plotConfig
                .getAdditionalColumns()
                .get(PLOT_COLUMN_COLOR_GROUP)
                != null) {
            // with color groups it is a maximum of one column
            return 1;
        }

        return MAX_COLUMNS;
    }

    @Override
    public boolean isCombinable() {
        return true;
    }

    @Override
    public boolean supportsXAxisColumn(final ChartPlotConfiguration plotConfig) {
        // This reduces to: true unless aggregation is supported and enabled. When support is NONE,
        // plotConfig is never read.
        return this.getAggregationSupport() == AggregationSupport.NONE ||
                (this.getAggregationSupport() != AggregationSupport.NONE && !plotConfig
                        .getAggregationConfiguration()
                        .isEnabled()
                );
    }

    @Override
    public boolean canBePolar() {
        return true;
    }

    @Override
    public boolean isStackingSupported() {
        return true;
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        final List<ProviderConfiguration> list = new ArrayList<>(1);

        // The key registered here is color_group, which accepts numerical, nominal and date-time
        // columns. It is the key that getMaxNumberOfColumns looks up.
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_COLOR_GROUP,
                                                 false,
                                                 true,
                                                 true,
                                                 DataType.NUMERICAL,
                                                 DataType.NOMINAL,
                                                 DataType.DATE_TIME
        ));

        return list;
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration,
                                                            final ChartData data) {
        // get the best category column
        final String xColName = ChartConfigUtilities
                .INSTANCE
                .getBestCategoryColumnOrNull(data);
        // A null result means no category column was found, and the x-axis column already set is
        // left unchanged.
        if (xColName != null) {
            // if we have/found one, we use it for the x column
            configuration
                    .getXAxisConfiguration()
                    .setColumn(xColName);
        }

        final ChartPlotConfiguration plotConfig = ChartConfigUtilities
                .INSTANCE
                .createEmptyPlotConfiguration(this.getPlotType());
        // Grouping by the x column is preset here. If aggregation is enabled later, it groups by x
        // unless the fill step below replaces the group-by list.
        if (xColName != null) {
            plotConfig
                    .getAggregationConfiguration()
                    .setGroupByColumns(Collections.singletonList(xColName));
        }
        // Any earlier list of plot configurations is replaced by this single configuration.
        this.fillPlotConfigurationWithSuggestedDefaults(plotConfig,
                                                        xColName,
                                                        data
        );

        // create the plot configuration with one configuration
        configuration.setPlotConfigurations(Collections.singletonList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig,
                                                           final String categoryColumn,
                                                           final ChartData data) {
        // The column limit is read from plotConfig as it is now. If that configuration already has
        // aggregation enabled and a color group mapped, only the first best numerical column is
        // kept.
        plotConfig.setPlotType(this.getPlotType());

        // add the best numerical plot columns from the data
        plotConfig.setColumns(ChartConfigUtilities
                                      .INSTANCE
                                      .getBestNumericalPlotColumns(data,
                                                                   this
                                      )
                                      .stream()
                                      .limit(this.getMaxNumberOfColumns(plotConfig))
                                      .collect(Collectors.toList()));


        // get the best grouping column
        final String bestGroupingNominalColumn = ChartConfigUtilities
                .INSTANCE
                .getBestGroupingNominalColumn(data);

        // The limit comes from a fresh empty configuration, not from plotConfig, so plotConfig's
        // own aggregation state does not raise it. Example: with 1,500,000 rows, aggregation
        // supported and not yet enabled, aggregation is switched on and the chosen columns are
        // kept.
        if (data.size() > this.getMaxSupportedDataPoints(ChartConfigUtilities
                                                                 .INSTANCE
                                                                 .createEmptyPlotConfiguration(this.getPlotType()))) {
            // data size is > max supported -> setup aggregation

            if (this.getAggregationSupport() != AggregationSupport.NONE && !plotConfig
                    .getAggregationConfiguration()
                    .isEnabled()) {
                // only if this chart provider supports aggregation and it is not enabled yet
                plotConfig
                        .getAggregationConfiguration()
                        .setEnabled(true);
                // If no grouping nominal column exists, the group-by list set earlier, for example
                // the x column, stays as it was.
                if (bestGroupingNominalColumn != null) {
                    plotConfig
                            .getAggregationConfiguration()
                            .setGroupByColumns(Collections.singletonList(bestGroupingNominalColumn));
                }
            }
        } else {
            // Passing null instead of this counts the numerical columns without reference to this
            // provider, unlike the column choice made above.
            final int numberOfNumericalColumns = ChartConfigUtilities
                    .INSTANCE
                    .getBestNumericalPlotColumns(data,
                                                 null
                    )
                    .size();
            // get best grouping nominal or date time column
            final String catColName = ChartConfigUtilities
                    .INSTANCE
                    .getBestCategoryColumnOrNull(data);

            // Data with a category column but no numerical column is still plotted, as a count of
            // rows. Example: a table with only a nominal city column gives columns [city] with
            // COUNT aggregation enabled.
            if (catColName != null && numberOfNumericalColumns == 0) {
                // aggregate -> count
                plotConfig.setColumns(Collections.singletonList(catColName));
                plotConfig
                        .getAggregationConfiguration()
                        .setEnabled(true);
                plotConfig
                        .getAggregationConfiguration()
                        .setAggregationFunction(Aggregation.COUNT);

                // When a grouping nominal column exists, it replaces the x-column grouping preset
                // by fillChartConfigurationWithSuggestedDefaults.
                if (bestGroupingNominalColumn != null) {
                    plotConfig
                            .getAggregationConfiguration()
                            .setGroupByColumns(Collections.singletonList(bestGroupingNominalColumn));
                }
            }
        }
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        // A new series builder is created on every call.
        return new HTML5SeriesChartDescriptionPlotBuilder();
    }
}
