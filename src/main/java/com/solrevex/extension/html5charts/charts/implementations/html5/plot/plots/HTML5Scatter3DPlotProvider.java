/*
 * Describes a 3D scatter whose main column is plotted on the Z axis, with a Y column and an
 * optional color column held as additional columns. The X column comes from the chart-level x axis
 * configuration. fillChartConfigurationWithSuggestedDefaults first picks that x column. It then
 * passes it as the category column to fillPlotConfigurationWithSuggestedDefaults, which chooses Z
 * and Y from the remaining best numerical columns so the three axes differ. The scorer favours
 * numerical data that has no category column. hasColorAxis and getMaxNumberOfColumns both depend
 * on whether a color column is set.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5Scatter3DChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provider for 3D scatter.
 */
public class HTML5Scatter3DPlotProvider extends HTML5AbstractSeriesPlotProvider {

    /**
     * Type.
     */
    public static final String TYPE = "scatter3d";

    /**
     * Column for the Y axis.
     */
    public static final String PLOT_COLUMN_Y_AXIS = "3d_y_axis_column";
    /**
     * Column for the color axis.
     */
    public static final String PLOT_COLUMN_COLOR = "color";

    @Override
    public Collection<DataType> getSupportedDataTypes() {
        // All three data types are allowed for the main column; the additional columns declare the
        // same three.
        return Arrays.asList(DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME);
    }

    @Override
    public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
        // Data with more than 2000 rows scores 0 in getMatchingFactorForData.
        return 2000;
    }

    @Override
    public int getMaxNumberOfColumns(final ChartPlotConfiguration plotConfig) {
        // With a color column set, only one main column is allowed; without it, up to 5.
        if (ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getAdditionalColumns().get(PLOT_COLUMN_COLOR))) {
            return 1;
        } else {
            return 5;
        }
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        List<ProviderConfiguration> list = new ArrayList<>(2);
        // Y accepts the same three data types as the main column.
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_Y_AXIS, false, false, DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME));
        // Color also accepts all three types, but hasColorAxis reports a color axis only for a
        // numerical color column.
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_COLOR, false, true, DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME));
        return list;
    }

    @Override
    public boolean hasColorAxis(ChartPlotConfiguration plotConfig, ChartData data) {
        String colorColName = plotConfig.getAdditionalColumns().get(PLOT_COLUMN_COLOR);
        ChartDataColumn colorColumn = data.getColumn(colorColName);
        // True only when a color column name is set, the column exists in the data and it is
        // numerical; a nominal color column gives false.
        return ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && colorColumn != null && colorColumn.isNumerical();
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
    public boolean isCombinable() {
        return false;
    }

    @Override
    public boolean canBePolar() {
        return false;
    }

    @Override
    public boolean hasZAxis() {
        // Declares the third axis that the main column is drawn on.
        return true;
    }

    @Override
    public PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int matchingFactor = 0;

        // Rows above the 2000 cap leave the score at 0.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

            if (numberOfNumericalColumns > 0) {

                matchingFactor += 50;

                // malus for many numerical columns
                if (numberOfNumericalColumns > 10) {
                    // Integer division makes the penalty step every ten columns: 25 columns give 2
                    // * (25 / 10) = 4 off, and 11 to 19 columns give 2 off.
                    matchingFactor -= 2 * (numberOfNumericalColumns / 10);
                }

                // bonus if there is no category column
                String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);
                // The +30 and the row bonus apply only when no category column is found.
                if (colName == null) {
                    matchingFactor += 30;

                    // bonus score for more data points
                    if (data.size() > 1) {
                        // Example: 500 rows, 3 numerical columns and no category column give 50 +
                        // 30 + min(20, 500) = 100; a single row gives 80.
                        matchingFactor += Math.min(20, data.size());
                    }
                }
            }
        }

        return new PlotMatchResult(matchingFactor, 0.5);
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
        // use the numerical column with the fewest missing values as default x axis
        String xColName = null;
        // An x column is chosen only when there are more than two numerical columns; with 2 or
        // fewer, x stays unset and null is passed on.
        if (ChartConfigUtilities.INSTANCE.getNumericalColumns(data).size() > 2) {
            xColName = ChartConfigUtilities.INSTANCE.getLeastMissingNumericalColumn(data);
        }
        if (xColName != null) {
            configuration.getXAxisConfiguration().setColumn(xColName);
        }

        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
        // Passing the x column as the category column keeps Z and Y off the column already used
        // for x.
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, xColName, data);

        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryColumn, final ChartData data) {
        plotConfig.setPlotType(TYPE);

        // Z coordinate
        List<String> bestNumericalPlotColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this);

        // find a good nominal column with low number of diverse values
        String bestNominalColumnName = ChartConfigUtilities.INSTANCE.getBestDiverseNominalColumns(data, 3, 1).stream().findFirst().orElse(null);

        // Use the best numerical column for the Z axis.
        // If none is available, use the best nominal column. If that is also not available, use the parameter.
        String zColumn = bestNumericalPlotColumns.stream().filter(col -> !col.equals(categoryColumn)).findFirst().orElse(null);
        // Fallback order for Z: first best numerical column that is not x, then the best nominal
        // candidate, then the x column itself.
        if (zColumn == null) {
            if (bestNominalColumnName != null) {
                zColumn = bestNominalColumnName;
            } else if (categoryColumn != null) {
                zColumn = categoryColumn;
            }
        }

        if (zColumn != null) {
            // If every fallback is null, the existing columns are left unchanged.
            plotConfig.setColumns(Arrays.asList(zColumn));
        }

        Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
        // color column of plot
        String colorColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
        // The color entry is only added, never cleared, so an earlier color setting survives when
        // no grouping column is found.
        if (colorColumn != null) {
            additionalColumns.put(PLOT_COLUMN_COLOR, colorColumn);
        }

        //y axis of plot
        String yColumn = null;
        // Y is the first best numerical column that is neither x nor Z. Example: candidates [a, b,
        // c] with x = a give Z = b and Y = c; with only [a] and x = a, Y stays unset.
        for (String col : bestNumericalPlotColumns) {
            if (!col.equals(categoryColumn) && !col.equals(zColumn)) {
                yColumn = col;
                break;
            }
        }
        if (yColumn != null) {
            additionalColumns.put(PLOT_COLUMN_Y_AXIS, yColumn);
        }

        // Writes the map back so the new entries do not depend on getAdditionalColumns returning
        // the live map.
        plotConfig.setAdditionalColumns(additionalColumns);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        // A new builder is created on each call.
        return new HTML5Scatter3DChartDescriptionPlotBuilder();
    }

}
