/*
 * Renders chart rows as parallel-coordinates lines, using Highcharts line series over a category x
 * axis. initializeBuilder keeps only existing numerical columns, requires at least two of them and
 * resolves an optional group column. The consumer then stores each row as a list of coordinate
 * values under its group key. writePlot emits one line series per row and links each later row of
 * a group to the one before it, so a group shares a legend entry and a color index.
 * writeXAxisModifications supplies the kept column names as categories, and writePlotOptions turns
 * off markers, animation and shadow for every line.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class HTML5ParallelCoordinatesChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    protected ChartConfiguration chartConfig;

    protected ChartPlotConfiguration plotConfig;

    /**
     * Group key to rows; each inner list holds one row's values in coordinateColumns order, and
     * insertion order fixes the order of the series.
     */
    protected Map<String, List<List<Double>>> values;

    protected ChartDataColumn colorColumn;

    /**
     * Numerical columns only, in configured order; index i of every stored row and category i on
     * the x axis refer to the same column.
     */
    protected List<ChartDataColumn> coordinateColumns;

    /**
     * Kept parallel to coordinateColumns and used as the x-axis category labels.
     */
    private List<String> coordinateColumnNames;

    protected int rowCounter;

    @Override
    public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig, ChartData data)
            throws ChartConfigurationException {
        this.chartConfig = configuration;
        this.plotConfig = plotConfig;
        // All state is reset, so reinitializing the same instance discards the rows and columns of
        // the previous run.
        this.values = new LinkedHashMap<>();
        this.coordinateColumns = new ArrayList<>();
        this.colorColumn = null;
        this.rowCounter = 0;

        List<ChartDataColumn> columnList = new ArrayList<>();
        this.coordinateColumnNames = new ArrayList<>();
        // Names that resolve to no column, or to a non-numerical one, are dropped without error,
        // so configuring [a, text, b] keeps only a and b.
        for (String colName : plotConfig.getColumns()) {
            ChartDataColumn column = data.getColumn(colName);
            if (column != null && column.isNumerical()) {
                columnList.add(column);
                coordinateColumnNames.add(colName);
            }
        }
        this.coordinateColumns = columnList;

        // Zero usable columns and exactly one usable column get different messages; both stop
        // initialization before the group column is looked up.
        if (coordinateColumns.isEmpty()) {
            throw new ChartConfigurationException("parallel_coordinates.num_cols");
        }
        if (coordinateColumns.size() < 2) {
            throw new ChartConfigurationException("parallel_coordinates.two_num_cols");
        }

        // include color
        String colorColName = plotConfig.getAdditionalColumns().get("group");
        // The group column comes from the additional-column key "group" and, when set, must exist.
        if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
            colorColumn = data.getColumn(colorColName);
            if (colorColumn == null) {
                throw new ChartConfigurationException("column_missing.color", colorColName);
            }
        }
    }

    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        return row -> {
            rowCounter++;
            List<List<Double>> list;
            if (colorColumn != null) {
                // Rows whose group value is NaN are dropped entirely, but only when a group column
                // is configured.
                if (Double.isNaN(row.getValue(colorColumn))) {
                    // skip exactly this row
                    return;
                }
                list = values.computeIfAbsent(row.getValueAsString(colorColumn), v -> new ArrayList<>());
            } else {
                // Without a group column all rows share one group named by the localized series
                // label.
                list = values.computeIfAbsent(I18N.getGUILabel("persistent_charts.chart.series.label"), v -> new ArrayList<>());
            }
            // Values are copied in coordinateColumns order, and NaN values are kept as they are
            // for writeInnerDataArray.
            List<Double> innerList = new ArrayList<>(coordinateColumns.size());
            for (ChartDataColumn column : coordinateColumns) {
                innerList.add(row.getValue(column));
            }
            list.add(innerList);
        };
    }

    @Override
    public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        try {
            int counter = 0;
            for (Map.Entry<String, List<List<Double>>> entry : values.entrySet()) {
                int innerCounter = 0;
                for (List<Double> list : entry.getValue()) {
                    // Every row is its own series; the first fills the object the caller opened,
                    // and each later one closes the previous object first, leaving the last one
                    // open for the caller.
                    if (counter > 0 || innerCounter > 0) {
                        accumulator.writeEndObject();
                        accumulator.writeStartObject();
                    }
                    // link further lines of the same group to the previous series
                    if (innerCounter > 0) {
                        // ":previous" links to the series written just before, so a group of three
                        // rows forms one chain behind its first line.
                        accumulator.writeFieldName("linkedTo");
                        accumulator.writeString(":previous");
                    }
                    accumulator.writeFieldName("type");
                    accumulator.writeString(getHighChartsType());
                    accumulator.writeFieldName("name");
                    // Without a group column each row is numbered: the first line becomes "<label>
                    // 1", the second "<label> 2"; with a group column the group key alone is used.
                    HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator,
                            entry.getKey() + (colorColumn != null ? "" : " " + (innerCounter + 1)), 30);
                    // counter is the group index, so every line of a group receives the same color
                    // slot.
                    HTML5ChartGenerationUtilities.INSTANCE.writeColor(accumulator, plotConfig.getStyleConfiguration(), plotIndex, counter);
                    HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);
                    accumulator.writeFieldName("data");
                    accumulator.writeStartArray();

                    // write values
                    writeInnerDataArray(accumulator, list, progressMonitor);

                    accumulator.writeEndArray();
                    innerCounter++;
                }
                counter++;
            }
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // Options go under "line", matching getHighChartsType, so they apply to every row
            // series.
            accumulator.writeFieldName("line");
            accumulator.writeStartObject();
            writeCustomTooltip(accumulator);
            HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
                    plotConfig.getStyleConfiguration(), plotConfig, 0, 0);
            // no animation
            accumulator.writeFieldName("animation");
            accumulator.writeBoolean(false);
            // hide legend when there is no group column
            if (colorColumn == null) {
                // Without a group column all lines form one linked group, so the legend would only
                // show the first row's series.
                accumulator.writeFieldName("showInLegend");
                accumulator.writeBoolean(false);
            }
            accumulator.writeFieldName("marker");
            accumulator.writeStartObject();
            accumulator.writeFieldName("enabled");
            accumulator.writeBoolean(false);
            accumulator.writeFieldName("states");
            accumulator.writeStartObject();
            accumulator.writeFieldName("hover");
            accumulator.writeStartObject();
            accumulator.writeFieldName("enabled");
            accumulator.writeBoolean(false);
            accumulator.writeEndObject();
            accumulator.writeEndObject();
            accumulator.writeEndObject();
            // no shadow
            accumulator.writeFieldName("shadow");
            accumulator.writeBoolean(false);
            // disable turbo threshold
            accumulator.writeFieldName("turboThreshold");
            accumulator.writeNumber(0);
            // Type-specific options are appended last, inside the line object.
            HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());
            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writeXAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // The x-axis category labels are the names of the used coordinate columns.
            HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, coordinateColumnNames);
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.modification.x_axis", e, plotConfig.getPlotType());
        }
    }

    @Override
    public RegularAxisType getXAxisType() {
        // One category per coordinate column on x; y is linear because only numerical columns are
        // kept.
        return RegularAxisType.CATEGORY;
    }

    @Override
    public RegularAxisType getYAxisType() {
        return RegularAxisType.LINEAR;
    }

    @Override
    public String getXAxisDescription() {
        return null;
    }

    @Override
    public String getYAxisDescription() {
        return null;
    }

    @Override
    protected Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
        // No extra scripts are needed for plain line series.
        return Collections.emptyList();
    }

    @Override
    protected String getHighChartsType() {
        return "line";
    }

    /**
     * Writes a row's values in order and calls checkProgressMonitor after each one with the
     * running index, a step of 1 and the coordinate column count.
     */
    protected void writeInnerDataArray(JsonGenerator accumulator, List<Double> yValues, ChartProgressMonitor progressMonitor) throws ChartGenerationException, IOException {
        int i = 0;
        for (Double value : yValues) {
            HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value);
            checkProgressMonitor(progressMonitor, i++, 1, coordinateColumns.size());
        }
    }

    /**
     * An empty headerFormat removes the tooltip header; the method is protected, so subclasses can
     * write their own tooltip block instead.
     */
    protected void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        accumulator.writeStartObject();
        accumulator.writeFieldName("headerFormat");
        accumulator.writeString("");
        accumulator.writeEndObject();
    }
}
