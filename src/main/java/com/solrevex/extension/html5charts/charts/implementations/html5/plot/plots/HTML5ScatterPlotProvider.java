/*
 * Scatter-plot provider that declares the column types, extra columns and options a scatter plot
 * accepts, rates how well a data set suits a scatter plot, and fills chart and plot configurations
 * with suggested defaults. fillChartConfigurationWithSuggestedDefaults picks an x-axis column and
 * passes it as the category column to fillPlotConfigurationWithSuggestedDefaults. That method then
 * chooses the y column and an optional color column, and resets jitter and regression to their
 * none values. The key constants tie the options offered by getAdditionalConfigurations to the
 * values read by getMaxNumberOfColumns and hasColorAxis.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5ScatterChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderRangeConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderSelectionConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Plot provider for a scatter plot.
 */
public class HTML5ScatterPlotProvider extends HTML5AbstractSeriesPlotProvider {

    public static final String TYPE = "scatter";
    /**
     * Keys into the plot's additional-column map, matching the column configurations declared in
     * getAdditionalConfigurations.
     */
    public static final String PLOT_COLUMN_BUBBLE_SIZE = "bubble_size";
    public static final String PLOT_COLUMN_COLOR = "color";
    /**
     * Keys of type-specific settings; the suggested defaults write JITTER_NONE and
     * INTERPOLATION_NONE under them.
     */
    public static final String KEY_JITTER = "jitter_amount";
    public static final String KEY_REGRESSION_LINE = "regression_interpolation";
    public static final String INTERPOLATION_NONE = "-";
    public static final String INTERPOLATION_LINEAR = "linear";
    public static final String INTERPOLATION_LOESS = "loess";
    /**
     * Choices offered for the regression-line setting; the none entry comes first and is also the
     * default.
     */
    private static final String[] INTERPOLATION_TYPES =
            {INTERPOLATION_NONE, INTERPOLATION_LINEAR, INTERPOLATION_LOESS};
    private static final Integer JITTER_NONE = 0;
    /**
     * Jitter amounts offered as a range from 0 to 6, with 0 (no jitter) as the default.
     */
    private static final Integer[] JITTER_STEPS = {JITTER_NONE, 1, 2, 3, 4, 5, 6};
    /**
     * Row limit above which the suggested x-axis column is not set on the chart, although it is
     * still passed on as the category column.
     */
    private static final int X_AXIS_MAX_SIZE = 1000;

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        return Arrays.asList(DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME);
    }

    @Override
    public int getMaxNumberOfColumns(ChartPlotConfiguration plotConfig) {
        // only a single column is allowed if a color column is set
        if (ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getAdditionalColumns().get(PLOT_COLUMN_COLOR))) {
            return 1;
        }
        return super.getMaxNumberOfColumns(plotConfig);
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int score = 0;

        int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();
        // Data above the row limit scores 0; the limit comes from a fresh empty scatter
        // configuration, not from any caller setting.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            // Between 1 and 100 numerical columns the base score is 50; with 0 or more than 100
            // columns, only the nominal grouping check in the else branch can add points.
            if (numberOfNumericalColumns > 0 && numberOfNumericalColumns <= 100) {
                score += 50;

                // Penalties use integer division: 30 numerical columns cost 2*(30/10)=6, and
                // 150000 rows cost 10*(150000/100000)=10, giving 34 before the bonuses below.
                if (numberOfNumericalColumns > 20) {
                    score -= 2 * (numberOfNumericalColumns / 10);
                }
                if (data.size() > 100000) {
                    score -= 10 * (data.size() / 100000);
                }

                String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
                // Without a category column scatter is favoured: +30, plus the row count capped at
                // 20, so 5 rows add 5 more and 1000 rows add 20, while a single row adds nothing
                // more.
                if (colName == null) {
                    score += 30; // no category column available
                    if (data.size() > 1) {
                        score += Math.min(20, data.size());
                    }
                }

                String nomColorColName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
                if (nomColorColName != null) {
                    score += 20;
                }
            } else {
                // no suitable numerical columns, score on nominal grouping only
                String nomColorColName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
                if (nomColorColName != null) {
                    score += 20;
                }
            }
        }
        return new HTML5PlotProvider.PlotMatchResult(score, 0.95);
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        // Entries come in the order color column, bubble-size column, jitter range, regression
        // selection; color accepts all three data types, bubble size only numbers.
        List<ProviderConfiguration> result = new ArrayList<>(4);
        result.add(new ProviderColumnConfiguration(PLOT_COLUMN_COLOR, false, true,
                new DataType[]{DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME}));
        result.add(new ProviderColumnConfiguration(PLOT_COLUMN_BUBBLE_SIZE, false, true, new DataType[]{DataType.NUMERICAL}));
        result.add(new ProviderRangeConfiguration(KEY_JITTER, false, false,
                Arrays.asList(JITTER_STEPS)).withDefault(JITTER_NONE));
        result.add(new ProviderSelectionConfiguration(KEY_REGRESSION_LINE, false, false, Arrays.asList(INTERPOLATION_TYPES))
                .withDefault(INTERPOLATION_NONE));
        return result;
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
    public boolean hasColorAxis(final ChartPlotConfiguration plotConfig, final ChartData data) {
        // True only when a color column is named, that column exists in data, and it is numerical;
        // a nominal color column gives no color axis.
        String columnName = plotConfig.getAdditionalColumns().get(PLOT_COLUMN_COLOR);
        ChartDataColumn column = data.getColumn(columnName);
        return ChartConfigUtilities.INSTANCE.isValueSet(columnName) && column != null && column.isNumerical();
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
        // only pick a numerical x-axis column if there is more than one numerical column
        String xColName = null;
        // With only one numerical column, that column stays free for the y axis, so no x column is
        // chosen.
        if (ChartConfigUtilities.INSTANCE.getNumericalColumns(data).size() > 1) {
            xColName = ChartConfigUtilities.INSTANCE.getLeastMissingNumericalColumn(data);
        }
        // do not set x-axis if probably not usable
        if (data.size() <= X_AXIS_MAX_SIZE && xColName != null) {
            configuration.getXAxisConfiguration().setColumn(xColName);
        }
        // The chart ends up with exactly this one plot, replacing any plot configurations it had.
        // xColName is passed as the category even when the row limit kept it off the x axis, so
        // the y and color picks still avoid it.
        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, xColName, data);
        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryColumn,
                                                           final ChartData data) {
        plotConfig.setPlotType(TYPE);

        List<String> usedColumns = new ArrayList<>();
        List<String> bestNumericalPlotColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this);
        // first of the best diverse nominal columns, if any
        String bestNominalColumnName = ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 3, 1).stream().findFirst().orElse(null);

        // Columns already in the configuration are skipped for y so that a new numerical column is
        // preferred; they are reused only as a fallback.
        List<String> existingColNames = plotConfig.getColumns();

        // Pick order: the first best numerical column that is neither the category nor already
        // configured; otherwise the first configured column, then the best diverse nominal column,
        // then the category column itself.
        String yColumn = bestNumericalPlotColumns
                .stream()
                .filter(s -> !s.equals(categoryColumn) && !existingColNames.contains(s))
                .findFirst()
                .orElse(null);

        if (yColumn == null) {
            if (!existingColNames.isEmpty()) {
                yColumn = existingColNames.get(0);
            } else
            if (bestNominalColumnName != null) {
                // if no numerical column exists, set nominal as y-axis
                yColumn = bestNominalColumnName;
            } else if (categoryColumn != null) {
                yColumn = categoryColumn;
            }
        }
        if (yColumn != null) {
            // Previously configured columns are replaced by this single one, which fits the
            // one-column limit that applies once a color column is set.
            plotConfig.setColumns(Arrays.asList(yColumn));
            usedColumns.add(yColumn);
        }

        Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();

        // Color prefers a nominal grouping column; the numerical fallback runs only below 2500
        // rows, so 2499 rows can get a numerical color and 2500 never do.
        String colorColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
        if (colorColumn == null && data.size() < 2500) {
            // fallback: use best numerical to define colors for up to 2500 data points
            colorColumn = ChartConfigUtilities.INSTANCE.getBestColorNumericalColumn(data);
        }
        if (colorColumn != null) {
            // A color equal to the y column or the category column is dropped, and any color entry
            // already in the map is left as it was.
            if (!usedColumns.contains(colorColumn)
                    && !colorColumn.equals(categoryColumn)) {
                additionalColumns.put(PLOT_COLUMN_COLOR, colorColumn);
            }
        }
        plotConfig.setAdditionalColumns(additionalColumns);
        // Jitter and regression are always reset to none, overwriting earlier settings.
        plotConfig.getTypeSpecificConfiguration().setValue(KEY_JITTER, JITTER_NONE);
        plotConfig.getTypeSpecificConfiguration().setValue(KEY_REGRESSION_LINE, INTERPOLATION_NONE);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5ScatterChartDescriptionPlotBuilder();
    }
}
