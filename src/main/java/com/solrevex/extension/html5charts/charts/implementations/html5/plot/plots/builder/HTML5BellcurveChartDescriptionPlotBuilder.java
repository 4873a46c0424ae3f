package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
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
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A {@link HTML5ChartDescriptionPlotBuilder} for the bellcurve chart type.
 */
public class HTML5BellcurveChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    /**
     * The HighCharts script resource for adding another plotting type.
     */
    private static final String HISTOGRAM_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/histogram-bellcurve.js";

    /**
     * The separator that is used within the {@link #seriesValues} map, so that the columnName can be retrieved from
     * within {@link #writePlot(JsonGenerator, int, ChartProgressMonitor)}.
     */
    private static final String COLUMN_NAME_SEPARATOR = "|";

    // Maximum number of different group values before erroring
    private static final int MAX_DIFFERENT_GROUPS = 20;

    private ChartConfiguration chartConfig;
    private ChartPlotConfiguration plotConfig;

    /**
     * Keys are the column name, or column name, separator and group value when grouped. Insertion
     * order fixes the series order, so groups appear in the order their first row is consumed.
     */
    private Map<String, List<Double>> seriesValues;

    private List<ChartDataColumn> relevantColumns;

    /**
     * Null means ungrouped, and every selected column becomes its own series. When set, only the
     * first column is read, split by this column's values.
     */
    private ChartDataColumn colorColumn;

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * Validates that at most {@link #MAX_DIFFERENT_GROUPS} values are present in the (optionally) specified group
     * column if the column is nominal. If the column is numerical, then an exception is thrown as well.
     */
    @Override
    public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
        // Fresh collections on every initialization, so a reused builder starts without values
        // from an earlier chart.
        this.seriesValues = new LinkedHashMap<>();
        this.relevantColumns = new ArrayList<>();

        this.chartConfig = configuration;
        this.plotConfig = plotConfig;
        this.colorColumn = null;

        // Check the group column
        String colorColName = plotConfig.getAdditionalColumns().get("group");
        // A group column that is set must exist and must not be numerical. Both checks fail before
        // any row is read.
        if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
            if (data.getColumn(colorColName) == null) {
                throw new ChartConfigurationException("column_missing.color", colorColName);
            }
            if (data.getColumn(colorColName).isNumerical()) {
                throw new ChartConfigurationException("column_wrong_type.color.numerical", colorColName);
            }
        }

        if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
            this.colorColumn = data.getColumn(plotConfig.getAdditionalColumns().get("group"));
            // The first column is the mandatory column that contains the values to compute the bellcurve against
            String colName = plotConfig.getColumns().get(0);
            relevantColumns.add(data.getColumn(colName));

            // For nominal columns the limit is checked through the column statistics, without a
            // pass over the rows.
            if (colorColumn.isNominal()) {
                if (colorColumn.getStatistics().getDistinctNominalValueCount() > MAX_DIFFERENT_GROUPS) {
                    throw new ChartConfigurationException("column_too_many_values.color", colorColName, MAX_DIFFERENT_GROUPS);
                }
            } else {
                Map<String, AtomicInteger> countMap = new HashMap<>();
                for (int i = 0; i < data.size(); i++) {
                    String colorGroup = data.getRow(i).getValueAsString(colorColumn);
                    countMap.computeIfAbsent(colorGroup, s -> new AtomicInteger(0)).incrementAndGet();
                    if (countMap.size() > MAX_DIFFERENT_GROUPS) {
                        throw new ChartConfigurationException("column_too_many_values.color", colorColName, MAX_DIFFERENT_GROUPS);
                    }
                }
            }
        } else {
            // Store all columns that are analyzed
            for (String colName : plotConfig.getColumns()) {
                relevantColumns.add(data.getColumn(colName));
            }
        }
    }

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * Allocates for each grouping a new bin (if the grouping column is present) and adds the value of the first column
     * to the grouping of the current row. Otherwise allocates for each column the values among them.
     */
    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        return row -> {
            if (colorColumn != null) {
                // The first column is the mandatory column that contains the values to compute the bell curve against
                String colName = plotConfig.getColumns().get(0);
                String colorGroup = row.getValueAsString(colorColumn);

                String key = colName + COLUMN_NAME_SEPARATOR + colorGroup;
                // In the grouped case relevantColumns holds only the first column, the same one
                // named colName.
                double value = row.getValue(relevantColumns.get(0));
                seriesValues.computeIfAbsent(key, s -> new ArrayList<>()).add(value);
            } else {
                // Otherwise just add all values of relevantColumns
                for (ChartDataColumn regColumn : relevantColumns) {
                    double value = row.getValue(regColumn);

                    seriesValues.computeIfAbsent(regColumn.getName(), s -> new ArrayList<>()).add(value);
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * There is no separation of grouping done within the series and hence, the grouping is encoded within the entry key
     * of {@link #seriesValues} and this grouping key follows the format <code>[column-name][column-name-separator][group-string-representation]</code>.
     */
    @Override
    public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        try {
            // Numbers the entries in map order. It keeps base series ids unique within this plot
            // and is also passed on as the style index, so each series gets its own style slot.
            int counter = 0;
            // write data
            for (Map.Entry<String, List<Double>> series : this.seriesValues.entrySet()) {
                // The caller opens the first series object before this method and closes the last
                // one after it. So the first entry writes into an already open object, and every
                // later entry must first close the bellcurve object left open by the one before.
                // An empty map writes nothing into the caller's object.
                if (counter > 0) {
                    // End the previous filling series
                    accumulator.writeEndObject();

                    // Start new series
                    accumulator.writeStartObject();
                }
                // Write the hidden line plot to get the bellcurve
                accumulator.writeFieldName("visible");
                accumulator.writeBoolean(false);
                accumulator.writeFieldName("type");
                accumulator.writeString("line");
                accumulator.writeFieldName("showInLegend");
                accumulator.writeBoolean(false);
                accumulator.writeFieldName("turboThreshold");
                // A turboThreshold of 0 turns off the Highcharts turbo threshold, so no array
                // length changes how the data is handled.
                accumulator.writeNumber(0);
                accumulator.writeFieldName("id");
                // The hidden line series holds the raw values and is never drawn. The bellcurve
                // series written below points to it through baseSeries, for example "id0_0" for the
                // first entry of plot 0.
                String seriesId = "id" + plotIndex + "_" + counter;
                accumulator.writeString(seriesId);
                accumulator.writeFieldName("data");
                accumulator.writeStartArray();

                int i = 0;
                for (Double val : series.getValue()) {
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val);
                    checkProgressMonitor(progressMonitor, i++, 1, relevantColumns.size());
                }
                accumulator.writeEndArray();
                accumulator.writeEndObject();

                accumulator.writeStartObject();

                // Write the name of the series, which is retrievable by the supplied key of the seriesValues map
                accumulator.writeFieldName("name");
                // Drops the column name and the separator, so "age|male" gives "male". Ungrouped
                // keys are the column name, which is kept whole.
                String seriesName = colorColumn != null ? series.getKey().substring(plotConfig.getColumns().get(0).length() + COLUMN_NAME_SEPARATOR.length()) : series.getKey();
                // Names are cut to at most 30 characters.
                HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, seriesName, 30);

                // write type
                accumulator.writeFieldName("type");
                accumulator.writeString(this.getHighChartsType());

                accumulator.writeFieldName("turboThreshold");
                accumulator.writeNumber(0);

                accumulator.writeFieldName("baseSeries");
                accumulator.writeString(seriesId);

                // Write plot style configuration
                HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
                        plotConfig.getStyleConfiguration(), plotConfig, plotIndex, counter);

                // Write axis reference
                HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

                counter++;
            }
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
            writeCustomTooltip(accumulator, chartConfig);

            // write additional options
            HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());

            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, this.plotConfig.getPlotType());
        }

    }

    @Override
    public RegularAxisType getXAxisType() {
        // Always linear
        return RegularAxisType.LINEAR;
    }

    @Override
    public RegularAxisType getYAxisType() {
        // Always linear
        return RegularAxisType.LINEAR;
    }

    @Override
    public String getXAxisDescription() {
        // When grouped, this describes only the first column, the one the bellcurves are computed
        // from.
        return HTML5ChartGenerationUtilities.INSTANCE.getAxisDescriptionForColumns(this.relevantColumns);
    }

    /**
     * Loads the hover highlight plugin and the HighCharts histogram/bellcurve module.
     *
     * @see #HISTOGRAM_JS_RESOURCE
     */
    @Override
    public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
        // Highcharts only offers the bellcurve series type once the histogram-bellcurve module is
        // loaded. Both scripts are read from resources on every call.
        return Arrays.asList(
                new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")),
                new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(HISTOGRAM_JS_RESOURCE)));
    }

    @Override
    protected String getHighChartsType() {
        return plotConfig.getPlotType();
    }

    /**
     * {@inheritDoc}
     * <br/>
     * <br/>
     * Statically returns a probability styled description.
     */
    @Override
    public String getYAxisDescription() {
        // The y axis label is fixed and does not depend on the data.
        return I18N.getGUILabel("persistent_charts.chart.probability.label");
    }

    /**
     * This writes a custom tooltip for bellcurve plots since data tooltips is less useful here.
     *
     * @param accumulator
     *         the accumulator
     * @param chartConfig
     *         the chart configuration providing the tooltip settings
     * @throws IOException
     *         indicates an error while writing to the accumulator
     */
    private void writeCustomTooltip(final JsonGenerator accumulator, final ChartConfiguration chartConfig) throws IOException {
        accumulator.writeFieldName("tooltip");
        accumulator.writeStartObject();

        accumulator.writeFieldName("headerFormat");
        // The header shows the x value with four decimal places.
        accumulator.writeString("<span style=\"font-size: 10px\">{point.key:.4f}</span><br/>");

        ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();

        Integer decimals = tooltipConfig.getValueDecimals();
        String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
        String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";

        // Example: decimals 2, prefix "~" and suffix " kg" give "~{point.y:.2f} kg". Without
        // decimals the value is shown unformatted as {point.y}.
        String pointY = decimals != null ? "{point.y:." + decimals + "f}" : "{point.y}";
        pointY = prefix + pointY + suffix;

        String tooltipString = "<span style=\"color:{point.color}\">\u25CF</span> {series.name}: <b>" + pointY + "</b><br/>";

        accumulator.writeFieldName("pointFormat");
        accumulator.writeString(tooltipString);

        // write value prefix and suffix as well here to hide the ones from the pointFormat
        accumulator.writeFieldName("valuePrefix");
        accumulator.writeString("");
        accumulator.writeFieldName("valueSuffix");
        accumulator.writeString("");

        accumulator.writeEndObject();
    }
}
