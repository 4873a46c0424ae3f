package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.BoxplotValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A {@link HTML5ChartDescriptionPlotBuilder} for the boxplot chart type.
 */
public class HTML5BoxplotChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    // Separates the column name from the group value in the aggregator keys
    private static final String COLUMN_NAME_SEPARATOR = "|";

    // Maximum number of different group values before erroring
    private static final int MAX_DIFFERENT_GROUPS = 20;

    private ChartConfiguration chartConfig;
    private ChartPlotConfiguration plotConfig;

    private Map<String, BoxplotValues> values;

    /**
     * One list of five aggregators per key, using the same keys that later fill values.
     */
    private Map<String, List<NumericalAggregator>> aggregators;
    private Map<String, ChartDataColumn> columnMap;

    /**
     * Null means one box per selected column. When set, only the first column is read and each
     * group value gets one box.
     */
    private ChartDataColumn groupColumn;

    /**
     * Counts every consumed row, including those skipped for a missing group value. It is only
     * used to size the progress steps.
     */
    private long rowCounter;

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * This operates either in a single or in a multi series configuration. If the group column is not set, then each
     * selected column is plotted. If it is set then the first column value is used to plot against the values of the
     * group column.
     * @throws ChartConfigurationException if the configuration is invalid with respect to the plot builder
     */
    @Override
    public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
        this.chartConfig = configuration;
        this.plotConfig = plotConfig;

        // Insertion order fixes both the box order in writePlot and the category order in
        // writeXAxisModifications. Both read this map, so categories only exist after writePlot
        // has filled it.
        this.values = new LinkedHashMap<>(plotConfig.getColumns().size());
        this.aggregators = new LinkedHashMap<>();
        this.columnMap = new HashMap<>();
        this.groupColumn = null;

        this.rowCounter = 0;

        // Check the group column
        String groupColName = plotConfig.getAdditionalColumns().get("group");
        if (ChartConfigUtilities.INSTANCE.isValueSet(groupColName)) {
            // Fetched before the checks, so the null check also guards every later access to the
            // group column.
            this.groupColumn = data.getColumn(groupColName);
            if (this.groupColumn == null) {
                throw new ChartConfigurationException("column_missing.group", groupColName);
            }
            if (this.groupColumn.isNumerical()) {
                throw new ChartConfigurationException("column_wrong_type.group.numerical", groupColName);
            }

            // if the group column is set, the first column is filled to read in the values
            String colName = plotConfig.getColumns().get(0);
            columnMap.put(colName, data.getColumn(colName));

            // For nominal columns the limit is checked through the column statistics, without a
            // pass over the rows.
            if (groupColumn.isNominal()) {
                if (groupColumn.getStatistics().getDistinctNominalValueCount() > MAX_DIFFERENT_GROUPS) {
                    throw new ChartConfigurationException("column_too_many_values.group", groupColName, MAX_DIFFERENT_GROUPS);
                }
            } else {
                Map<String, AtomicInteger> countMap = new HashMap<>();
                for (int i = 0; i < data.size(); i++) {
                    String colorGroup = data.getRow(i).getValueAsString(groupColumn);
                    countMap.computeIfAbsent(colorGroup, s -> new AtomicInteger(0)).incrementAndGet();
                    if (countMap.size() > MAX_DIFFERENT_GROUPS) {
                        throw new ChartConfigurationException("column_too_many_values.group", groupColName, MAX_DIFFERENT_GROUPS);
                    }
                }
            }
        } else {
            // If the group column is not set, then each column is used to read values from
            for (String colName : plotConfig.getColumns()) {
                columnMap.put(colName, data.getColumn(colName));
            }
        }
    }

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * This creates the minimum, lower quartile, median, upper quartile, and maximum aggregator list for each value.
     * Afterwards the aggregation happens for the appropriate value.
     */
    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        return row -> {
            rowCounter++;

            if (this.groupColumn != null) {
                // first check if there is actually a value for the group column in the current row
                if (Double.isNaN(row.getValue(this.groupColumn))) {
                    return;
                }

                String colName = plotConfig.getColumns().get(0);
                String colorGroup = row.getValueAsString(this.groupColumn);
                // A group's aggregator list is created on its first row, so groups follow the
                // order in which they first appear.
                for (NumericalAggregator aggregator : aggregators.computeIfAbsent(colName + COLUMN_NAME_SEPARATOR + colorGroup, s -> createAggregatorList())) {
                    // Pass all values into the aggregators that compute the statistics
                    aggregator.countDirectly(row.getValue(columnMap.get(colName)));
                }
            } else {
                for (String colName : plotConfig.getColumns()) {
                    for (NumericalAggregator aggregator : aggregators.computeIfAbsent(colName, s -> createAggregatorList())) {
                        // Pass all values into the aggregators that compute the statistics
                        aggregator.countDirectly(row.getValue(columnMap.get(colName)));
                    }
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * This writes the boxplot data point into a format ready for the HighCharts format "[low, q1, median, q3, high]".
     */
    @Override
    public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        if (this.groupColumn != null) {
            for (Map.Entry<String, List<NumericalAggregator>> entry : aggregators.entrySet()) {
                List<NumericalAggregator> numericalAggregators = entry.getValue();

                // Groups whose minimum aggregate is NaN get no box and therefore no category.
                if (Double.isNaN(numericalAggregators.get(0).getAggregationValue())) {
                    continue;
                }

                BoxplotValues value = new BoxplotValues();
                // Indices 0 to 4 must match the order built in createAggregatorList. Changing one
                // means changing the other.
                value.setMin(numericalAggregators.get(0).getAggregationValue());
                value.setLowerQuartile(numericalAggregators.get(1).getAggregationValue());
                value.setMedian(numericalAggregators.get(2).getAggregationValue());
                value.setUpperQuartile(numericalAggregators.get(3).getAggregationValue());
                value.setMax(numericalAggregators.get(4).getAggregationValue());

                values.put(entry.getKey(), value);
            }
        } else {
            // Iterates the configured columns rather than the aggregator map, so boxes keep the
            // configured column order.
            for (String colName : plotConfig.getColumns()) {
                BoxplotValues value = new BoxplotValues();
                List<NumericalAggregator> numericalAggregators = aggregators.get(colName);

                // If no rows were consumed, no aggregators exist for the column
                if (numericalAggregators != null) {
                    value.setMin(numericalAggregators.get(0).getAggregationValue());
                    value.setLowerQuartile(numericalAggregators.get(1).getAggregationValue());
                    value.setMedian(numericalAggregators.get(2).getAggregationValue());
                    value.setUpperQuartile(numericalAggregators.get(3).getAggregationValue());
                    value.setMax(numericalAggregators.get(4).getAggregationValue());

                    values.put(colName, value);
                }
            }
        }

        // The cast applies to rowCounter before the division. For example, 1001 rows give a step
        // of 500, reported once before and once after the JSON is written.
        int stepSize = (int) rowCounter / 2;
        checkProgressMonitor(progressMonitor, 0, stepSize, 1);

        try {
            // write type
            accumulator.writeFieldName("type");
            accumulator.writeString(this.getHighChartsType());

            accumulator.writeFieldName("name");
            accumulator.writeString(I18N.getGUILabel("persistent_charts.chart.boxplot.label"));

            accumulator.writeFieldName("showInLegend");
            accumulator.writeBoolean(false);

            // Write plot style configuration
            HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(),
                    plotConfig, plotIndex, 0);

            // Write axis reference
            HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

            accumulator.writeFieldName("data");
            accumulator.writeStartArray();

            // values : [[low, q1, median, q3, high], ...]
            for (Map.Entry<String, BoxplotValues> entry : this.values.entrySet()) {
                // Each box is one array in Highcharts boxplot order [low, q1, median, q3, high].
                // The order of the five calls below must stay as it is.
                accumulator.writeStartArray();
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getMin());
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getLowerQuartile());
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getMedian());
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getUpperQuartile());
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getMax());
                accumulator.writeEndArray();
            }
            accumulator.writeEndArray();

            checkProgressMonitor(progressMonitor, 0, stepSize, 1);
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot", e, this.plotConfig.getPlotType());
        }
    }

    @Override
    public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
        try {
            accumulator.writeFieldName(this.getHighChartsType());
            accumulator.writeStartObject();

            // write custom tooltip
            writeCustomTooltip(accumulator);

            // additional options
            HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());

            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, this.plotConfig.getPlotType());
        }
    }

    @Override
    public void writeXAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
        try {
            List<String> categories = new ArrayList<>(values.size());
            for (Map.Entry<String, BoxplotValues> entry : values.entrySet()) {
                // "price|red" gives the category "red". Ungrouped keys are the column name, which
                // stays whole.
                categories.add(this.groupColumn != null ? entry.getKey().substring(plotConfig.getColumns().get(0).length() + COLUMN_NAME_SEPARATOR.length()) : entry.getKey());
            }
            HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, this.chartConfig, categories);
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.modification.x_axis", e, this.plotConfig.getPlotType());
        }
    }

    /**
     * Always uses a category axis, each boxplot is named by its column or group value.
     */
    @Override
    public RegularAxisType getXAxisType() {
        // Always category axis, since every boxplot has its own name from a category
        return RegularAxisType.CATEGORY;
    }

    @Override
    public RegularAxisType getYAxisType() {
        // Always linear
        return RegularAxisType.LINEAR;
    }

    @Override
    public String getXAxisDescription() {
        // An x axis description only exists when grouped. Ungrouped, null is returned.
        if (this.groupColumn != null) {
            return this.groupColumn.getName();
        }
        return null;

    }

    @Override
    public String getYAxisDescription() {
        // When grouped, the y axis shows the measured first column. Ungrouped, null is returned
        // because several columns share the axis.
        if (this.groupColumn != null) {
            return this.plotConfig.getColumns().get(0);
        }
        return null;
    }

    @Override
    protected Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
        return Collections.emptyList();
    }

    @Override
    protected String getHighChartsType() {
        return this.plotConfig.getPlotType();
    }

    /**
     * This writes a custom tooltip for boxplots since data tooltips is less useful here.
     *
     * @param accumulator
     *         the accumulator
     * @throws IOException
     *         indicates an error while writing to the accumulator
     */
    private void writeCustomTooltip(final JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        accumulator.writeStartObject();

        accumulator.writeFieldName("headerFormat");
        accumulator.writeString("<span style=\"color:{point.color}\">\u25CF</span> <b> {point.key}</b><br/>");

        accumulator.writeFieldName("pointFormat");
        // point.high, q3, median, q1 and low are the fields Highcharts fills on boxplot points
        // from the five array entries.
        accumulator.writeString("Maximum: {point.high}<br/>"
                + "Upper quartile: {point.q3}<br/>"
                + "Median: {point.median}<br/>"
                + "Lower quartile: {point.q1}<br/>"
                + "Minimum: {point.low}<br/>");

        accumulator.writeEndObject();
    }

    /**
     * Creates the list of aggregators. The default mapping of the boxplot data is <code>[low, q1, median, q3,
     * high]</code>.
     *
     * @return the list of aggregators
     */
    private List<NumericalAggregator> createAggregatorList() {
        // List position is the contract read by writePlot: 0 minimum, 1 the 25 quantile, 2 median,
        // 3 the 75 quantile, 4 maximum.
        List<NumericalAggregator> list = new ArrayList<>(5);
        list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null));
        list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.QUANTILE, 25.0));
        list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MEDIAN, null));
        list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.QUANTILE, 75.0));
        list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null));
        return list;
    }
}
