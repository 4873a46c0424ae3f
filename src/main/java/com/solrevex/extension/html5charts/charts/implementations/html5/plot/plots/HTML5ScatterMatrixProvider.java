/*
 * Describes a scatter matrix as a meta plot: the single stored plot configuration lists up to 10
 * numerical columns and is expanded into one draw configuration per matrix cell. For n columns,
 * convertToDrawConfigurations yields n × n configurations in row-major order. Diagonal cells get a
 * center configuration, whose summary setting is none or a histogram. Every other cell gets a
 * scatter of its column against its row. getDrawConfigCount must return the same n × n count, and
 * both methods read only the first plot configuration.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots;

import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.HTML5PlotProvider;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5ScatterMatrixChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.plot.provider.AggregationSupport;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.ProviderConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderColumnConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderRangeConfiguration;
import com.solrevex.extension.html5charts.charts.plot.provider.configuration.impl.ProviderSelectionConfiguration;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Provider for scatter matrix plots.
 */
public class HTML5ScatterMatrixProvider extends HTML5AbstractSeriesPlotProvider {

    /**
     * Type.
     */
    public static final String TYPE = "scatter_matrix";

    /**
     * Column for grouping color.
     */
    public static final String PLOT_COLUMN_COLOR = "color";

    /**
     * Column for the summary type (at center).
     */
    public static final String KEY_SUMMARY = "matrix_summary";

    /**
     * Column for the matrix size in pixel.
     */
    public static final String KEY_SIZE = "matrix_size";

    /**
     * These two values are the choices offered for KEY_SUMMARY; histogram is the default.
     */
    public static final String TYPE_NONE = "-";
    public static final String TYPE_HISTOGRAM = "histogram";

    // content for the summary type (in matrix center)
    private static final String[] SUMMARY_TYPES = {TYPE_NONE, TYPE_HISTOGRAM};

    // sizes for the entire matrix
    private static final Integer[] SIZES = {200, 300, 400, 500};


    @Override
    public Collection<DataType> getSupportedDataTypes() {
        // Only numerical columns can be matrix columns; the color column declares its own wider
        // types.
        return Arrays.asList(DataType.NUMERICAL);
    }

    @Override
    public long getMaxSupportedDataPoints(final ChartPlotConfiguration plotConfig) {
        // Data with more than 10000 rows scores 0.
        return 10000;
    }

    @Override
    public int getMaxNumberOfColumns(ChartPlotConfiguration plotConfig) {
        // This cap also limits how many columns the defaults pick.
        return 10;
    }

    @Override
    public String getPlotType() {
        return TYPE;
    }

    @Override
    public List<ProviderConfiguration> getAdditionalConfigurations(final ChartPlotConfiguration plotConfig) {
        List<ProviderConfiguration> list = new ArrayList<>(3);
        list.add(new ProviderColumnConfiguration(PLOT_COLUMN_COLOR, false, true, DataType.NUMERICAL, DataType.NOMINAL, DataType.DATE_TIME));
        // Summary selection offered from SUMMARY_TYPES, defaulting to histogram.
        list.add(new ProviderSelectionConfiguration(KEY_SUMMARY, false, false, Arrays.asList(SUMMARY_TYPES)).withDefault(TYPE_HISTOGRAM));
        // Matrix size chosen from SIZES, defaulting to 300.
        list.add(new ProviderRangeConfiguration(KEY_SIZE, false, false, Arrays.asList(SIZES)).withDefault(300));
        return list;
    }

    @Override
    public boolean hasColorAxis(ChartPlotConfiguration plotConfig, ChartData data) {
        String colorColName = plotConfig.getAdditionalColumns().get(PLOT_COLUMN_COLOR);
        ChartDataColumn colorColumn = data.getColumn(colorColName);
        // True only for a set, existing and numerical color column; a nominal grouping column
        // gives false.
        return ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && colorColumn != null && colorColumn.isNumerical();
    }

    @Override
    public boolean isCombinable() {
        return false;
    }

    @Override
    public boolean supportsXAxisColumn(ChartPlotConfiguration plotConfig) {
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
    public PlotMatchResult getMatchingFactorForData(final ChartData data) {
        int matchingFactor = 0;

        // Rows above the 10000 cap leave the score at 0.
        if (data.size() <= getMaxSupportedDataPoints(ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(getPlotType()))) {
            int numberOfNumericalColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, null).size();

            // Needs more than 10 rows and between 2 and 20 numerical columns; anything else scores
            // 0.
            if (data.size() > 10 && numberOfNumericalColumns > 1 && numberOfNumericalColumns <= 20) {
                matchingFactor += 75;

                // malus for many numerical columns
                if (numberOfNumericalColumns > 10) {
                    // Linear penalty above ten columns. Example: 15 columns give 75 - 2 * 5 = 65,
                    // or 90 with a grouping column; 10 or fewer columns with grouping give the
                    // maximum of 100.
                    matchingFactor -= 2 * (numberOfNumericalColumns - 10);
                }

                // bonus if there is a nominal column for grouping
                String colName = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
                if (colName != null) {
                    matchingFactor += 25;
                }
            }
        }

        return new PlotMatchResult(matchingFactor, 0.2);
    }

    @Override
    public void fillChartConfigurationWithSuggestedDefaults(final ChartConfiguration configuration, final ChartData data) {
        // use the numerical column with the fewest missing values as default x axis
        String xColName = null;
        // An x column is chosen only when there are more than two numerical columns; it is passed
        // on only so it can be excluded.
        if (ChartConfigUtilities.INSTANCE.getNumericalColumns(data).size() > 2) {
            xColName = ChartConfigUtilities.INSTANCE.getLeastMissingNumericalColumn(data);
        }
        if (xColName != null) {
            configuration.getXAxisConfiguration().setColumn(xColName);
        }

        ChartPlotConfiguration plotConfig = ChartConfigUtilities.INSTANCE.createEmptyPlotConfiguration(TYPE);
        // The x column arrives as categoryColumn and is filtered out of the matrix columns.
        fillPlotConfigurationWithSuggestedDefaults(plotConfig, xColName, data);

        configuration.setPlotConfigurations(Arrays.asList(plotConfig));
    }

    @Override
    public void fillPlotConfigurationWithSuggestedDefaults(final ChartPlotConfiguration plotConfig, final String categoryColumn, final ChartData data) {
        plotConfig.setPlotType(TYPE);

        List<String> bestNumericalPlotColumns = ChartConfigUtilities.INSTANCE.getBestNumericalPlotColumns(data, this);

        // Use the best numerical columns.
        // If none is available, use the parameter.
        List<String> matrixColumns = bestNumericalPlotColumns
                .stream()
                .filter(col -> !col.equals(categoryColumn))
                .limit(getMaxNumberOfColumns(plotConfig))
                .collect(Collectors.toList());

        // if no column was set, take the parameter
        if (matrixColumns.isEmpty() && categoryColumn != null) {
            // Used only when no other numerical candidate remains, which gives a one-by-one matrix
            // of the x column.
            matrixColumns.add(categoryColumn);
        }

        // The list may be empty when there are no candidates and no x column, which yields zero
        // draw configurations.
        plotConfig.setColumns(matrixColumns);

        Map<String, String> additionalColumns = plotConfig.getAdditionalColumns();
        // color column of plot
        String colorColumn = ChartConfigUtilities.INSTANCE.getBestGroupingNominalColumn(data);
        // Falls back to a numerical color column when no nominal grouping column exists.
        if (colorColumn == null) {
            colorColumn = ChartConfigUtilities.INSTANCE.getBestColorNumericalColumn(data);
        }
        // Put unconditionally, so when both lookups return null any earlier color entry is
        // replaced by null.
        additionalColumns.put(PLOT_COLUMN_COLOR, colorColumn);

        plotConfig.setAdditionalColumns(additionalColumns);
    }

    @Override
    public HTML5ScatterMatrixChartDescriptionPlotBuilder createPlotBuilder() {
        // The narrowed return type lets convertToDrawConfigurations call the matrix-specific
        // builder methods without a cast.
        return new HTML5ScatterMatrixChartDescriptionPlotBuilder();
    }

    @Override
    public List<ChartConfiguration> convertToDrawConfigurations(final ChartConfiguration metaConfig, final ChartData data) throws ChartConfigurationException {
        // Only the first plot configuration is read; this provider is not combinable.
        ChartPlotConfiguration metaPlotConfig = metaConfig.getPlotConfigurations().get(0);

        HTML5ScatterMatrixChartDescriptionPlotBuilder builder = createPlotBuilder();
        // The builder is initialised once with the original configuration and reused for every
        // cell.
        builder.initializeBuilder(metaConfig, metaPlotConfig, data);

        List<String> columns = metaPlotConfig.getColumns();

        int columnCount = columns.size();
        // Capacity n × n; for example, 4 columns give 16 cells.
        List<ChartConfiguration> list = new ArrayList<>(columnCount * columnCount);

        int r = 0;
        // r indexes rows and c indexes columns, so the list is filled row by row: (0,0), (0,1),
        // and so on.
        for (String rowName : columns) {
            int c = 0;
            for (String colName : columns) {
                // create copies where we can change properties without affecting others
                ChartConfiguration copyOfMetaConfig;
                try {
                    // Each cell gets its own deep copy so that changes the builder makes for one
                    // cell cannot leak into the others or into the meta configuration.
                    copyOfMetaConfig = ChartConfigUtilities.INSTANCE.createDeepCopy(metaConfig);
                } catch (IOException e) {
                    // The copy failure is rethrown as a configuration exception carrying a message
                    // key.
                    throw new ChartConfigurationException("meta_config.copy_failure", e);
                }
                ChartPlotConfiguration copyOfMetaPlotConfig = copyOfMetaConfig.getPlotConfigurations().get(0);

                // the diagonal gets the matrix center configuration, all other cells scatter elements
                if (c == r) {
                    // On the diagonal, row and column name the same column, so only colName is
                    // passed.
                    list.add(builder.createConfigForMatrixCenter(copyOfMetaConfig, copyOfMetaPlotConfig, colName, c, r));
                } else {
                    // Example: columns [a, b, c] at r = 0, c = 1 pass colName b and rowName a.
                    list.add(builder.createConfigForScatterElements(copyOfMetaConfig, copyOfMetaPlotConfig, colName, rowName, c, r));
                }

                c++;
            }
            r++;
        }

        return list;
    }

    @Override
    public int getDrawConfigCount(final ChartConfiguration metaConfig) {
        int columnCount = metaConfig.getPlotConfigurations().get(0).getColumns().size();
        // Must match the size of the list built by convertToDrawConfigurations; 3 columns give 9.
        return columnCount * columnCount;
    }

    @Override
    public boolean isMetaProvider() {
        // Marks this provider as one whose single configuration is expanded into several draw
        // configurations.
        return true;
    }
}
