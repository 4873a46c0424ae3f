/*
 * Offers the vector chart type: it states which data it accepts and its limits, scores how well a
 * data set suits it, lists the extra column and flag settings a user may set, and fills a
 * configuration with suggested columns. fillChartConfigurationWithSuggestedDefaults chooses the x
 * column and then calls fillPlotConfigurationWithSuggestedDefaults, which takes the y, vector
 * length and vector direction columns in turn from one ranked list of numerical columns. Drawing
 * is handed to the builder from createPlotBuilder.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5VectorChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderBooleanConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Vector plot provider.
 *
 */
public class HTML5VectorPlotProvider extends HTML5AbstractSeriesPlotProvider {

    /**
     * The constant which identifies this type of plot
     */
    public static final String TYPE = "vector";

    /**
     * Key under which the length column is stored in the plot's additional columns; only numerical
     * columns are offered for it.
     */
    public static final String PLOT_COLUMN_VECTOR_LENGTH = "vector_length";

    /**
     * Key for the direction column, which may be numerical or nominal.
     */
    public static final String PLOT_COLUMN_VECTOR_DIRECTION = "vector_direction";

    /**
     * Key for the color column, offered for nominal or date-time columns; the suggested defaults
     * never set it.
     */
    public static final String PLOT_COLUMN_VECTOR_COLOR = "vector_color";

    /**
     * Name of the boolean setting for direction normalization, offered with false as its first
     * option value.
     */
    public static final String KEY_DIRECTION_RANGE_NORMALIZATION = "direction_normalization";


    @Override
    public Collection<DataType> getSupportedDataTypes() {
        return Arrays.asList(DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME);
    }

    @Override
    public long getMaxSupportedDataPoints(ChartPlotConfiguration config) {
        return 50000;
    }

    @Override
    public int getMaxNumberOfColumns(ChartPlotConfiguration currentPlotConfig) {
        // Only one main (y) column per vector plot, which is why the defaults set a single y
        // column.
        return 1;
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public HTML5PlotProvider.PlotMatchResult getMatchingFactorForData(ChartData data) {
        int score = 0;
        // The limit is read from a fresh empty configuration, so here it is always 50000.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

            // Besides the 50000 cap this asks for more than 25 rows, so data of exactly 50000 rows
            // passes the outer check but still scores 0.
            if (data.size() > 25 && data.size() < 50000 && numberOfNumericalColumns > 0) {
                score += 50;

                if (numberOfNumericalColumns > 3) {
                    // Integer division: with 7 numerical columns the score drops by 2, giving 48,
                    // or 78 once a category column is found.
                    score -= numberOfNumericalColumns / 3;
                }

                String colName = ChartConfigUtilities.INSTANCE.getBestCategoryColumnOrNull(data);

                // A usable category column adds 30, so the best score is 80.
                if (colName != null) {
                    score += 30;
                }
            }
        }

        return new HTML5PlotProvider.PlotMatchResult(score, 0.075);
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(ChartPlotConfiguration plotConfig) {
        List<ProviderConfiguration> list = new ArrayList<>(4);

        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_VECTOR_LENGTH, false, false, DataType.NUMERICAL));
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_VECTOR_DIRECTION, false, false, DataType.NUMERICAL, DataType.NOMINAL));
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_VECTOR_COLOR, false, false, DataType.NOMINAL, DataType.DATE_TIME));
        list.add(new ProviderBooleanConfiguration(KEY_DIRECTION_RANGE_NORMALIZATION, false, false));

        return list;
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
    public void fillChartConfigurationWithSuggestedDefaults(ChartConfiguration configuration, ChartData data) {
        /* 1.) Set the x column to the least missing numerical column in order not to cause trouble */
        String xColName = ChartConfigUtilities.INSTANCE.getLeastMissingNumericalColumn(data);
        // With no numerical column the x axis is left as it was, and null is passed on as the
        // category, which the filters below then exclude from nothing.
        if(xColName != null){
            configuration.getXAxisConfiguration().setColumn(xColName);
        }

        /* 2.) Add a new standard plot configuration for this plot to the global configuration */
        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);

        /* 3.) Set the default columns for the plot configuration */
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, xColName, data);
        // Replaces any existing plot configurations with this single vector plot.
        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(ChartPlotConfiguration plotConfig, String categoryColumn, ChartData data) {
        plotConfig.setPlotType(TYPE);

        // The same ranked list feeds the y, length and direction picks; each picked column is
        // removed so the next pick takes a different one.
        List<String> bestNumericalPlotColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this);

        //go through the list and pick the first best suited column
        String yColName = bestNumericalPlotColumns.stream()
                .filter(col -> {
                    // Skips the x column; for ranked columns a, b, c, d with x set to a, this
                    // yields y = b, length = c, direction = d.
                    return !col.equals(categoryColumn);
                })
                .findFirst().orElse(null);
        if (yColName != null) {
            plotConfig.setColumns(Arrays.asList(yColName));
            bestNumericalPlotColumns.remove(yColName);
        }

        // then the plot-specific
        Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();

        //go through the list and pick the first best suited column
        String lengthColName = bestNumericalPlotColumns.stream()
                .filter(col -> {
                    return !col.equals(categoryColumn);
                })
                .findFirst().orElse(null);
        // With too few numerical columns the later picks find nothing and those keys stay unset.
        if (lengthColName != null) {
            additionalColumns.put(PLOT_COLUMN_VECTOR_LENGTH, lengthColName);
            bestNumericalPlotColumns.remove(lengthColName);
        }

        //go through the list and pick the first best suited column
        String directionColName = bestNumericalPlotColumns.stream()
                .filter(col -> {
                    return !col.equals(categoryColumn);
                })
                .findFirst().orElse(null);
        if (directionColName != null) {
            additionalColumns.put(PLOT_COLUMN_VECTOR_DIRECTION, directionColName);
        }

        // Writes the map back so the length and direction entries land in the configuration.
        plotConfig.setAdditionalColumns(additionalColumns);
    }

    @Override
    public HTML5AbstractChartDescriptionPlotBuilder createPlotBuilder() {
        return new HTML5VectorChartDescriptionPlotBuilder();
    }
}
