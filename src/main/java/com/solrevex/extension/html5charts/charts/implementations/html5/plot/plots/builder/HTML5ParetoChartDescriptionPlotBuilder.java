/*
 * Builds a Highcharts pareto chart: a column series of values sorted from largest to smallest,
 * plus a pareto series on its own 0–100% y axis. initializeBuilder resets all state and, if
 * aggregation is enabled, checks the group column and prepares the aggregation map. The row
 * consumer then either feeds one aggregator per group or collects raw (label, value) pairs.
 * writePlot turns aggregators into pairs, sorts them, writes the column data and fills the
 * category list. It then starts the pareto series, which uses the two random ids to point at the
 * column series and the extra axis. writeXAxisModifications reads the category list that writePlot
 * fills, so it sees labels only after writePlot has run.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.extension.html5charts.charts.util.Pair;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Builder implementation for a chart description that results in a pareto chart.
 */
public class HTML5ParetoChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    /**
     * Classpath resource loaded by getAdditionalJavaScripts for each call; it supplies the pareto
     * series type used below.
     */
    private static final String PARETO_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/pareto.js";
    private static final String PARETO_SERIES_NAME = "Pareto";

    /**
     * Upper bound on distinct group values. It is checked against the column statistics for
     * nominal columns and also by counting the string values that actually occur in the rows.
     */
    private static final int MAX_DISTINCT_ITEMS = 50000;


    private ChartConfiguration chartConfig;
    private ChartPlotConfiguration plotConfig;

    /**
     * Pairs of (x label or null, y value). Without aggregation, the row consumer fills this list.
     * With aggregation, writePlot fills it from the aggregators. writePlot sorts it in place.
     */
    private List<Pair<String, Double>> valueList;

    private ChartDataColumn xColumn;
    private ChartDataColumn yColumn;
    /**
     * Labels in the order the column points are written. writePlot fills this list, and only for
     * points that are not NaN, so label and point positions match.
     */
    private List<String> categories;
    private List<Double> datetimeValues;
    /**
     * Written as the column series id and again as the pareto baseSeries, which ties the two
     * series together.
     */
    private String seriesId;
    /**
     * Written as the pareto series yAxis and as the id of the extra axis, so the percentages use
     * that axis.
     */
    private String axisId;

    private ChartDataColumn groupByColumn;
    /**
     * Null means aggregation is off; every method branches on this. Otherwise it maps each group
     * value to a map from the y column name to its aggregator, in order of first appearance.
     */
    private Map<String, Map<String, NumericalAggregator>> aggregationResultMap;


    /**
     * Resets every field, so one instance can be initialized again for new data. Each call also
     * gets fresh series and axis ids.
     */
    @Override
    public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
        this.chartConfig = configuration;
        this.plotConfig = plotConfig;

        this.valueList = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.datetimeValues = new ArrayList<>();
        this.xColumn = null;
        this.yColumn = null;
        this.seriesId = UUID.randomUUID().toString();
        this.axisId = UUID.randomUUID().toString();
        this.groupByColumn = null;
        this.aggregationResultMap = null;

        // check aggregation column
        ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
        if (aggregationConfig.isEnabled()) {
            // check for group columns, should be only one
            List<String> groupByColumns = aggregationConfig.getGroupByColumns();
            // Only the first group-by column is used; any others are ignored.
            if (groupByColumns.size() > 1) {
                groupByColumns = groupByColumns.subList(0, 1);
            }
            // Runs at most once. If the list is empty, groupByColumn stays null and all rows fall
            // into one group named after the aggregation function.
            for (String group : groupByColumns) {
                this.groupByColumn = data.getColumn(group);
                if (this.groupByColumn == null) {
                    // grouping column not found
                    throw new ChartConfigurationException("aggregation.group_not_found", group);

                } else if (groupByColumn.isNominal() && groupByColumn.getStatistics().getDistinctNominalValueCount() > MAX_DISTINCT_ITEMS) {
                    // to many distinct values in group for aggregation
                    throw new ChartConfigurationException("plot.aggregation.column_too_many_values", plotConfig.getPlotType(), group, MAX_DISTINCT_ITEMS);

                } else {
                    // count the distinct group values actually present in the data
                    Set<String> groupCountSet = new HashSet<>();
                    // Needed even for numeric columns: their distinct string values are counted
                    // here. It throws as soon as the set passes the limit, so with a limit of
                    // 50000 it stops at the 50001st distinct value.
                    for (int i = 0; i < data.size(); i++) {
                        groupCountSet.add(data.getRow(i).getValueAsString(groupByColumn));
                        if (groupCountSet.size() > MAX_DISTINCT_ITEMS) {
                            throw new ChartConfigurationException("plot.aggregation.column_too_many_values", plotConfig.getPlotType(), group, MAX_DISTINCT_ITEMS);
                        }
                    }
                }
            }
            // configuration seems valid
            this.aggregationResultMap = new LinkedHashMap<>();
        }

        // getColumn can return null, as the check above shows, so later code tests xColumn for
        // null before using it.
        this.xColumn = data.getColumn(this.chartConfig.getXAxisConfiguration().getColumn());
        // Only the first configured plot column becomes the y values.
        this.yColumn = data.getColumn(plotConfig.getColumns().get(0));
    }

    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        // Each row goes to exactly one of two paths, chosen by whether aggregationResultMap was
        // created in initializeBuilder.
        return row -> {
            if (aggregationResultMap != null) {

                // is the aggregation column a numeric one?
                if (groupByColumn == yColumn) {
                    // When the group column is the y column itself, a row with a missing y value
                    // is dropped, so it neither forms a group nor feeds an aggregator.
                    if (Double.isNaN(row.getValue(yColumn))) {
                        return;
                    }
                }

                String groupByVal;
                // With no group column, every row gets the same key, so the whole column is
                // reduced to a single aggregated bar.
                if (groupByColumn != null) {
                    // get the group by value
                    groupByVal = row.getValueAsString(groupByColumn);
                }
                else {
                    // create name
                    groupByVal = HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig.getAggregationConfiguration().getAggregationFunction(),
                            plotConfig.getAggregationConfiguration().getAggregationParameter(),
                            yColumn.getName());
                }

                // Example: with a summing function, rows A=3, B=5, A=2 give keys A and B in that
                // order, with aggregates 5 and 5.
                Map<String, NumericalAggregator> aggregatorMap = aggregationResultMap.computeIfAbsent(groupByVal, s -> new LinkedHashMap<>());

                // The inner key is always the y column name, so each inner map holds exactly one
                // aggregator. That aggregator is created on the first row of its group and fed
                // every later y value of that group.
                aggregatorMap.computeIfAbsent(yColumn.getName(), s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(plotConfig.getAggregationConfiguration().getAggregationFunction(),
                        plotConfig.getAggregationConfiguration().getAggregationParameter()))
                        .countDirectly(row.getValue(yColumn));
            } else {
                Pair<String, Double> pair = new Pair<>(null, null);
                // A label is kept only for nominal or date-time x columns. Numeric or absent x
                // columns leave it null.
                if (this.xColumn != null && (xColumn.isNominal() || xColumn.isDateTime())) {
                    pair.setFirst(row.getValueAsString(xColumn));
                }
                // NaN values are kept here. They are skipped when the data is written.
                pair.setSecond(row.getValue(yColumn));
                this.valueList.add(pair);
            }
        };
    }

    @Override
    public void writePlot(JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        try {

            // if aggregation is done
            if (aggregationResultMap != null) {
                // Converts each group into one pair. The inner loop sets the value once, because
                // each inner map has one entry.
                for (Map.Entry<String, Map<String, NumericalAggregator>> rootEntry : aggregationResultMap.entrySet()) {
                    Pair<String, Double> pair = new Pair<>(rootEntry.getKey(), null);
                    for (Map.Entry<String, NumericalAggregator> entry : rootEntry.getValue().entrySet()) {
                        // get the aggregation column number value and add to list
                        double aggregationValue = entry.getValue().getAggregationValue();
                        // possible multiple aggregation creation
                        pair.setSecond(aggregationValue);
                    }
                    this.valueList.add(pair);
                }
            }

            // sort the values descending by their y value
            Collections.sort(this.valueList, (Comparator<Pair<String, Double>>) (o1, o2) -> o2.getSecond().compareTo(o1.getSecond()));

            // create the normal column values
            accumulator.writeFieldName("name");
            // The series name is cut to 30 characters. With aggregation it is the aggregation
            // series name; without it, the y column name.
            if (aggregationResultMap != null) {
                HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig.getAggregationConfiguration().getAggregationFunction(),
                        plotConfig.getAggregationConfiguration().getAggregationParameter(),
                        yColumn.getName()), 30);
            } else {
                HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, this.yColumn.getName(), 30);
            }

            // type
            accumulator.writeFieldName("type");
            // The bars are always written as type column, whatever the plot type. The plot type is
            // used for the pareto series instead.
            accumulator.writeString("column");

            // tooltip
            writeCustomColumnTooltip(accumulator);

            // zIndex 0 here and 1 on the pareto series draw the pareto line above the bars.
            accumulator.writeFieldName("zIndex");
            accumulator.writeNumber(0);

            // id
            accumulator.writeFieldName("id");
            accumulator.writeString(seriesId);

            // style plot options
            HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(), this.plotConfig, plotIndex, 0);

            // reference axis
            HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, this.chartConfig, this.plotConfig);

            // write data
            accumulator.writeFieldName("data");
            // The data array holds plain y numbers in sorted order. Their x positions come from
            // the category list filled in the loop.
            accumulator.writeStartArray();
            // Counts only the points actually written; it is passed to the progress check.
            int i = 0;
            for (Pair<String, Double> pair : this.valueList) {
                // Double.compareTo ranks NaN above every number, so the descending sort puts NaN
                // pairs first. Skipping them here keeps categories aligned with the data. Example:
                // (A,NaN),(B,7),(C,2) gives data [7,2] and categories [B,C].
                if (Double.isNaN(pair.getSecond())) {
                    // skip, missing can't be added
                    continue;
                }

                // write axis y value
                HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, pair.getSecond());
                // The label may be null when x is numeric or absent.
                this.categories.add(pair.getFirst());
                this.checkProgressMonitor(progressMonitor, i++, 1, 1);
            }
            accumulator.writeEndArray();
            // Ends the column series object. Its opening brace is not written in this method.
            accumulator.writeEndObject();

            // create the pareto series
            accumulator.writeStartObject();
            {
                accumulator.writeFieldName("name");
                accumulator.writeString(PARETO_SERIES_NAME);
                accumulator.writeFieldName("type");
                // The pareto series takes the configured plot type as its Highcharts type.
                accumulator.writeString(getHighChartsType());

                // tooltips
                writeCustomParetoTooltip(accumulator);

                // axis id
                accumulator.writeFieldName("yAxis");
                // Must equal the id written by writeAdditionalYAxis, or the pareto values lose
                // their axis.
                accumulator.writeString(this.axisId);
                // link to the previous series
                accumulator.writeFieldName("linkedTo");
                // Highcharts ":previous" links this series to the series written just before it,
                // the column series.
                accumulator.writeString(":previous");

                // base series
                accumulator.writeFieldName("baseSeries");
                // The pareto module computes its cumulative percentages from the series with this
                // id.
                accumulator.writeString(seriesId);

                accumulator.writeFieldName("zIndex");
                accumulator.writeNumber(1);

                // The style is deep-copied so that clearing the data-label format affects only the
                // pareto series and leaves the column series style unchanged.
                ChartPlotStyleConfiguration copiedStyleConfig = ChartConfigUtilities.INSTANCE.createDeepCopy(plotConfig.getStyleConfiguration());
                copiedStyleConfig.getDataLabelConfiguration().setFormat(null);

                // Style index 1, where the column series used 0, lets the shared style helper tell
                // the two series of one plot apart.
                HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, copiedStyleConfig, this.plotConfig, plotIndex, 1);
            }
        } catch (IOException e) {
            // Any JSON write failure is wrapped with the plot type so the caller gets a
            // chart-level error.
            throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // Options go under a key equal to the plot type, the same type the pareto series
            // declares.
            accumulator.writeFieldName(getHighChartsType());
            accumulator.writeStartObject();
            {
                // Type-specific settings from the plot configuration are passed through as they
                // are.
                HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, this.plotConfig.getTypeSpecificConfiguration());

            }
            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writeXAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // Categories are written for a nominal x column or whenever aggregating. Date-time
            // labels collected in the pairs do not produce a category axis.
            if ((this.xColumn != null && this.xColumn.isNominal()) || aggregationResultMap != null) {
                HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, this.chartConfig, categories);
            }
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.modification.x_axis", e, plotConfig.getPlotType());
        }
    }

    @Override
    public RegularAxisType getXAxisType() {
        // Same condition as writeXAxisModifications, so the axis type and the written categories
        // always agree.
        if ((this.xColumn != null && this.xColumn.isNominal()) || aggregationResultMap != null) {
            return RegularAxisType.CATEGORY;
        }
        return RegularAxisType.LINEAR_AUTO;
    }

    @Override
    public RegularAxisType getYAxisType() {
        return RegularAxisType.LINEAR;
    }

    @Override
    public String getXAxisDescription() {
        if (aggregationResultMap != null) {
            // Aggregation without a group column has no meaningful x axis title, so null is
            // returned.
            return groupByColumn != null ? groupByColumn.getName() : null;
        }
        // Numeric or date-time x columns get no axis title.
        return this.xColumn != null && this.xColumn.isNominal() ? this.xColumn.getName() : null;
    }

    @Override
    public String getYAxisDescription() {
        // Matches the series name written in writePlot when aggregating.
        if (aggregationResultMap != null) {
            return HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig.getAggregationConfiguration().getAggregationFunction(),
                    plotConfig.getAggregationConfiguration().getAggregationParameter(),
                    yColumn.getName());
        }
        return this.yColumn.getName();
    }

    @Override
    public boolean isWritingAdditionalYAxis() {
        // Always true, because the pareto series needs its own percentage axis.
        return true;
    }

    @Override
    public void writeAdditionalYAxis(final JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // An empty title keeps the percentage axis unlabeled.
            accumulator.writeFieldName("title");
            accumulator.writeStartObject();
            {
                accumulator.writeFieldName("text");
                accumulator.writeString("");
            }
            accumulator.writeEndObject();

            accumulator.writeFieldName("id");
            accumulator.writeString(this.axisId);
            // The range is fixed at 0 to 100, so cumulative percentages fill the whole height
            // whatever the column values are.
            accumulator.writeFieldName("min");
            accumulator.writeNumber(0);
            accumulator.writeFieldName("max");
            accumulator.writeNumber(100);
            accumulator.writeFieldName("opposite");
            accumulator.writeBoolean(true);
            accumulator.writeFieldName("alignTicks");
            // With tick alignment off and no grid lines, this axis does not fight the main y axis
            // grid.
            accumulator.writeBoolean(false);
            accumulator.writeFieldName("gridLineWidth");
            accumulator.writeNumber(0);
            accumulator.writeFieldName("labels");
            accumulator.writeStartObject();
            {
                accumulator.writeFieldName("format");
                // Each axis label shows its value followed by a percent sign, for example 40
                // becomes 40%.
                accumulator.writeString("{value}" + "%");
            }
            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.write.additional_y_axis", e, plotConfig.getPlotType());
        }
    }

    @Override
    public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
        // The script is read from resources on every call. It is returned as a single-element
        // list.
        return Collections.singletonList(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(PARETO_JS_RESOURCE)));
    }

    @Override
    protected String getHighChartsType() {
        // The plot type doubles as the Highcharts series type and as the plot-options key.
        return this.plotConfig.getPlotType();
    }

    private void writeCustomColumnTooltip(final JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        {
            accumulator.writeStartObject();

            ChartTooltipConfiguration tooltipConfig = this.chartConfig.getTooltipConfiguration();

            // Missing prefix or suffix becomes an empty string, so no "null" text appears in the
            // tooltip.
            String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
            String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";
            String pointY = "{point.y}";
            // Example: prefix "$" and suffix " kg" give "${point.y} kg", which is built straight
            // into pointFormat.
            pointY =  prefix + pointY + suffix;
            String tooltipString = "<span style=\"color:{point.color}\">\u25CF</span> {series.name}: <b>" + pointY + "</b><br/>";

            accumulator.writeFieldName("pointFormat");
            accumulator.writeString(tooltipString);
            // Prefix and suffix are already part of pointFormat, so the standard value prefix and
            // suffix are cleared.
            accumulator.writeFieldName("valuePrefix");
            accumulator.writeString("");
            accumulator.writeFieldName("valueSuffix");
            accumulator.writeString("");
            accumulator.writeFieldName("valueDecimals");
            // Column values are shown with zero decimals.
            accumulator.writeNumber(0);

            accumulator.writeEndObject();
        }
    }

    private void writeCustomParetoTooltip(final JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        {
            accumulator.writeStartObject();

            ChartTooltipConfiguration tooltipConfig = this.chartConfig.getTooltipConfiguration();
            Integer decimals = tooltipConfig.getValueDecimals();
            // Example: 2 decimals give "{point.y:.2f}". With no decimal setting the value is shown
            // unformatted.
            String pointY = decimals != null ? "{point.y:." + decimals + "f}" : "{point.y}";
            // A percent sign is added after the value because pareto points are cumulative
            // percentages.
            String tooltipString = "<span style=\"color:{point.color}\">\u25CF</span> {series.name}: <b>" + pointY + "%</b>";

            accumulator.writeFieldName("pointFormat");
            accumulator.writeString(tooltipString);
            // These empty values stop any general tooltip prefix or suffix from being added to the
            // percentage.
            accumulator.writeFieldName("valuePrefix");
            accumulator.writeString("");
            accumulator.writeFieldName("valueSuffix");
            accumulator.writeString("");
            accumulator.writeFieldName("valueDecimals");
            accumulator.writeNumber(0);

            accumulator.writeEndObject();
        }
    }
}
