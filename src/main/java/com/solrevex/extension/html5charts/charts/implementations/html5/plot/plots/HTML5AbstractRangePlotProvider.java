package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5RangeChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This plot provider provides common helper methods for all plots which require x and y axis and 2 additional columns.
 * To provide a suggested plot type default for the given data sets, this provider inspects the given
 * data.
 * <p>
 * This provider modifies the list of additional columns to display defaults provided by this abstract class.
 * </p>
 *
 */
public abstract class HTML5AbstractRangePlotProvider extends HTML5AbstractSeriesPlotProvider {

    /**
     * The name of the key for the upper bound column.
     */
    public static final String RANGE_COLUMN_UPPER_BOUND = "upper_bound";
    /**
     * The name of the key for the lower bound column.
     */
    public static final String RANGE_COLUMN_LOWER_BOUND = "lower_bound";
    /**
     * The name of the key for the relative value.
     */
    public static final String RANGE_COLUMN_RELATIVE_TO = "relative_to";

    @Override
    public boolean isStackingSupported() {
        return false;
    }

    /**
     * No main plot columns are offered; the drawn values come from the lower and upper bound
     * entries in the additional columns.
     */
    @Override
    public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
        return 0;
    }

    @Override
    public PlotMatchResult getMatchingFactorForData(final ChartData data) {
        // Example: 100 rows, 3 numerical columns and a date-time category give 65 + 15 + 20 = 100.
        // Ten rows with a nominal category give 65 + 15 + 10 - 20 - 8 = 62. The constructor clamps
        // totals outside [0, 100].
        int score = 0;

        final int numberOfNumericalColumns = ChartConfigUtilities
                .INSTANCE
                .getBestNumericalPlotColumns(data,
                                             null
                )
                .size();
        final int dataSize = data.size();
        // The dataSize > 0 test also keeps 80 / dataSize from dividing by zero. At least two
        // numerical columns are needed, one for each bound; otherwise the score stays 0.
        if (dataSize > 0 && dataSize <= this.getMaxSupportedDataPoints(ChartConfigUtilities
                                                                               .INSTANCE
                                                                               .createEmptyPlotConfiguration(this.getPlotType()))
                && numberOfNumericalColumns > 1) {
            score += 65;

            // get best grouping nominal or date time column
            final String colName = ChartConfigUtilities
                    .INSTANCE
                    .getBestCategoryColumnOrNull(data);
            if (colName != null) {
                score += 15;
                if (data
                        .getColumn(colName)
                        .isNominal()) {
                    // looks natural
                    score += 10;
                } else if (data
                                   .getColumn(colName)
                                   .isDateTime()) {
                    // looks even more natural
                    score += 20;
                }
            }

            // more than 10 numerical columns are penalized by half the number of columns
            if (numberOfNumericalColumns > 10) {
                // Integer division: 15 numerical columns subtract 7.
                score -= (numberOfNumericalColumns / 2);
            }

            if (dataSize < 15) {
                // only very few data points
                // looks irregular -> not preferred
                score -= 20;
                // Integer division: 1 row subtracts 80 and 14 rows subtract 5, on top of the flat
                // 20.
                score -= (80 / dataSize);
            } else if (dataSize > 1000) {
                // large amount of data can be problematic either
                score -= (dataSize / 100);
            }
        }

        // The usage factor is fixed at 0.25 whatever the score.
        return new PlotMatchResult(score,
                                   0.25
        );
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        // These three entries replace the superclass list, so range plots offer no color group
        // column.
        final List<ProviderConfiguration> list = new ArrayList<>(3);

        list.add(new ProviderColumnConfiguration(RANGE_COLUMN_LOWER_BOUND,
                                                 true,
                                                 false,
                                                 DataType.NUMERICAL
        ));
        list.add(new ProviderColumnConfiguration(RANGE_COLUMN_UPPER_BOUND,
                                                 true,
                                                 false,
                                                 DataType.NUMERICAL
        ));
        list.add(new ProviderColumnConfiguration(RANGE_COLUMN_RELATIVE_TO,
                                                 false,
                                                 false,
                                                 DataType.NUMERICAL
        ));

        return list;
    }

    @Override
    public AggregationSupport getAggregationSupport() {
        // Because aggregation is never supported, the inherited getMaxSupportedDataPoints always
        // returns 1,000,000 and supportsXAxisColumn always returns true.
        return AggregationSupport.NONE;
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig,
                                                           final String categoryColumn,
                                                           final ChartData data) {
        plotConfig.setPlotType(this.getPlotType());


        // At least two best numerical columns must exist, or get(1) below throws
        // IndexOutOfBoundsException. The first goes to the lower bound and the second to the
        // upper, as ranked, not by value. categoryColumn is not used, and the main plot columns
        // are left unset.
        final List<String> numColumns = ChartConfigUtilities
                .INSTANCE
                .getBestNumericalPlotColumns(data,
                                             this
                )
                .stream()
                .limit(2)
                .collect(Collectors.toList());

        // The map is written back through the setter after it has been changed, so the change is
        // stored on plotConfig.
        final Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
        additionalColumns.put(RANGE_COLUMN_LOWER_BOUND,
                              numColumns.get(0));
        additionalColumns.put(RANGE_COLUMN_UPPER_BOUND,
                              numColumns.get(1));
        plotConfig.setAdditionalColumns(additionalColumns);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5RangeChartDescriptionPlotBuilder();
    }
}
