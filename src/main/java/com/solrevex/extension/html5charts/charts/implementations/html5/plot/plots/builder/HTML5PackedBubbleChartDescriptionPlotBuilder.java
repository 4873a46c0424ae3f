/*
 * Turns chart rows into Highcharts packed-bubble series written as JSON. initializeBuilder must
 * run first: it stores both configurations, resets the shared state and resolves the value column
 * plus the optional name and color columns. The consumer from getDataRowConsumer then files one
 * PackedBubbleValues per row into the values map, keyed by the row's color text or by one
 * localized label. writePlot emits one series per map entry, and writePlotOptions writes the
 * packedbubble block with its tooltip format; both read the columns resolved during
 * initialization.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.PackedBubbleValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class HTML5PackedBubbleChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    private ChartConfiguration chartConfig;

    private ChartPlotConfiguration plotConfig;

    /**
     * Maps each group key to its bubbles; a LinkedHashMap keeps first-seen order, so rows colored
     * A, B, A give series A with two bubbles, then series B with one.
     */
    private Map<String, List<PackedBubbleValues>> values;

    private ChartDataColumn colorColumn;

    /**
     * Optional; when set, bubbles carry names, writePlot switches data labels on and the tooltip
     * format includes the point name.
     */
    private ChartDataColumn nameColumn;


    private ChartDataColumn plotColumn;

    /**
     * Counts rows handed to the consumer; reset to 0 by each initializeBuilder call.
     */
    private int rowCounter;

    @Override
    public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig, ChartData data)
            throws ChartConfigurationException {
        // All fields are reset here, so calling this again on the same instance drops the groups
        // and columns from the previous run.
        this.chartConfig = configuration;
        this.plotConfig = plotConfig;
        this.values = new LinkedHashMap<>();
        this.plotColumn = null;
        this.colorColumn = null;
        this.nameColumn = null;
        this.rowCounter = 0;

        // Only the first configured column supplies bubble values; List.get(0) throws
        // IndexOutOfBoundsException if no column is configured.
        plotColumn = data.getColumn(plotConfig.getColumns().get(0));

        String nameColName = plotConfig.getAdditionalColumns().get("packedbubble_name");
        // A name column that is configured but cannot be resolved is rejected, while an unset one
        // just leaves bubbles unnamed.
        if (ChartConfigUtilities.INSTANCE.isValueSet(nameColName)) {
            this.nameColumn = data.getColumn(nameColName);
            if (this.nameColumn == null) {
                throw new ChartConfigurationException("column_missing.packedbubble.name", nameColName);
            }
        }
        // include color
        String colorColName = plotConfig.getAdditionalColumns().get("color");
        if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
            colorColumn = data.getColumn(colorColName);
            if (colorColumn == null) {
                throw new ChartConfigurationException("column_missing.color", colorColName);
            }
        }
    }

    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        // The lambda reads and mutates this builder's fields, so rows fed through it accumulate in
        // values until the next initializeBuilder call.
        return row -> {
            rowCounter++;
            List<PackedBubbleValues> list;
            if (colorColumn != null) {
                // Rows whose color cells print as the same text share one list and therefore one
                // series.
                list = values.computeIfAbsent(row.getValueAsString(colorColumn), v -> new ArrayList<>());
            } else {
                // Without a color column every row lands in a single group named by the localized
                // bubbles label.
                list = values.computeIfAbsent(I18N.getGUILabel("persistent_charts.chart.bubbles.label"), v -> new ArrayList<>());
            }
            PackedBubbleValues value = new PackedBubbleValues();
            value.setValue(row.getValue(plotColumn));
            // The name is taken only when the name cell's numeric value is not NaN, so a missing
            // name leaves the bubble without one.
            if (nameColumn != null && !Double.isNaN(row.getValue(nameColumn))) {
                value.setName(row.getValueAsString(nameColumn));
            }
            list.add(value);
        };
    }

    @Override
    public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        try {
            int counter = 0;
            for (Map.Entry<String, List<PackedBubbleValues>> entry : values.entrySet()) {
                // The first series writes into the object the caller has already opened; each
                // later group closes that object and opens a new one, leaving the last one open
                // for the caller to close.
                if (counter > 0) {
                    accumulator.writeEndObject();
                    accumulator.writeStartObject();
                }

                accumulator.writeFieldName("type");
                accumulator.writeString(getHighChartsType());
                accumulator.writeFieldName("name");
                // Group keys become series names, with a length limit of 30 passed to the helper.
                HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, entry.getKey(), 30);

                ChartPlotStyleConfiguration styleConfig = plotConfig.getStyleConfiguration();
                // override values from style configuration
                if (nameColumn != null) {
                    // The flag is set on a copy, so the style object held by plotConfig stays as
                    // configured for other groups and later calls.
                    styleConfig = ChartConfigUtilities.INSTANCE.createDeepCopy(plotConfig.getStyleConfiguration());
                    styleConfig.getDataLabelConfiguration().setEnabled(true);
                }
                // counter is passed as this series' index within the plot, alongside plotIndex.
                HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
                        styleConfig, plotConfig, plotIndex, counter);
                accumulator.writeFieldName("data");
                accumulator.writeStartArray();

                for (PackedBubbleValues value : entry.getValue()) {
                    accumulator.writeStartObject();
                    accumulator.writeFieldName("value");
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getValue());
                    // Names are written only when a name column exists, matching the data labels
                    // enabled above.
                    if (nameColumn != null) {
                        accumulator.writeFieldName("name");
                        HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, value.getName(),
                                30);
                    }
                    accumulator.writeEndObject();
                }

                accumulator.writeEndArray();
                counter++;
            }
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            accumulator.writeFieldName("packedbubble");
            accumulator.writeStartObject();
            accumulator.writeFieldName("tooltip");
            accumulator.writeStartObject();
            // write custom tooltip format
            accumulator.writeFieldName("pointFormat");
            ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();
            Integer valueDecimals = tooltipConfig.getValueDecimals();
            // Example: valueDecimals 2, prefix "$" and a name column give "<b>{point.name}:</b>
            // ${point.y:,.2f}"; with no decimals set, the number part becomes {point.y:,f}.
            String point = valueDecimals != null ? "{point.y:,." + valueDecimals + "f}" : "{point.y:,f}";
            String name = nameColumn != null ? "{point.name}:" : "";
            // Null prefix and suffix become empty strings, so the text "null" never ends up in the
            // format.
            String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
            String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";
            String tooltipString = "<b>" + name + "</b> " + prefix + point + suffix;
            accumulator.writeString(tooltipString);
            accumulator.writeEndObject();

            // disable turbo threshold
            accumulator.writeFieldName("turboThreshold");
            // Data points are written as objects with value and name keys, which Highcharts' turbo
            // mode does not accept for large series.
            accumulator.writeNumber(0);
            // Type-specific configuration is appended last, inside the packedbubble object.
            HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());
            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
        }
    }

    /**
     * No axis type or description is supplied for this plot; all four axis getters return null.
     */
    @Override
    public RegularAxisType getXAxisType() {
        return null;
    }

    @Override
    public RegularAxisType getYAxisType() {
        return null;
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
        // Loads the hover-highlight plugin script from the classpath each time this is called.
        return Arrays.asList(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.
                loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
    }

    @Override
    protected String getHighChartsType() {
        // The Highcharts type string is taken directly from the configured plot type.
        return plotConfig.getPlotType();
    }
}
