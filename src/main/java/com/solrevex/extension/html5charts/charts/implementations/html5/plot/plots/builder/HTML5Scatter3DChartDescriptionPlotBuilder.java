/*
 * Builds the Highcharts 3D scatter series JSON for one plot configuration. initializeBuilder
 * resets all state and resolves the x, y, color and z columns. The row consumer then turns each
 * data row into Scatter3DValues points, grouped by series key, and along the way collects nominal
 * category lists and the numeric color range. The write and getter methods later emit series, plot
 * options, axis categories, color axis, axis types and scripts from that state. The order of calls
 * is therefore initialize, then consume rows, then write.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.Scatter3DValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class HTML5Scatter3DChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

    /**
     * Classpath locations of the base 3D module and the mouse-rotation plugin;
     * getAdditionalJavaScripts always loads both.
     */
    private static final String SCATTER3D_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/highcharts-3d.js";
    private static final String ROTATION_3D_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/plugins/3d-mouse-rotation.js";

    // additional scripts for color marks
    private static final String HEATMAP_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/heatmap.js";
    /**
     * Loaded together with the heatmap module, and only when the color column is numeric rather
     * than nominal or date-time.
     */
    private static final String SCATTER3D_NUMERICAL_COLOR_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/plugins/numerical-color-scatter3d.js";

    private ChartConfiguration chartConfig;
    private ChartPlotConfiguration plotConfig;
    /**
     * Maps a series name to its points. The LinkedHashMap keeps series in the order their keys
     * first appear in the rows, and writePlot emits them in that order.
     */
    private Map<String, List<Scatter3DValues>> scatterValues;

    private ChartDataColumn xColumn;
    private ChartDataColumn yColumn;
    /**
     * Columns that supply z values. After initializeBuilder this holds only the first configured
     * column when a color column exists.
     */
    private List<ChartDataColumn> zColumns;
    /**
     * For nominal axes, a value's position in its list is the numeric coordinate stored in each
     * point. New values are appended in first-seen order, so indices never shift once assigned.
     */
    private List<String> xCategories;
    private List<String> yCategories;
    private List<String> zCategories;

    // chart colors
    private ChartDataColumn colorColumn;
    /**
     * When true, color values split the data into series; when false with a color column present,
     * each point carries a numeric color value for a color axis.
     */
    private boolean hasNominalColorColumn;

    /**
     * Zero-based row index, used as the x or y coordinate when that axis has no column.
     */
    private long rowCounter;

    /**
     * Running minimum and maximum of numeric color values, used by writeColorAxis when the
     * configuration gives no bounds.
     */
    private NumericalAggregator colorMin;
    private NumericalAggregator colorMax;

    @Override
    public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig, ChartData data) throws ChartConfigurationException {
        // All collections and counters are recreated here, so a second initialization starts with
        // no rows, categories or color range left over from earlier data.
        this.chartConfig = configuration;
        this.plotConfig = plotConfig;
        scatterValues = new LinkedHashMap<>();
        this.zColumns = new ArrayList<>();
        rowCounter = 0;

        xColumn = null;
        yColumn = null;
        colorColumn = null;
        xCategories = new ArrayList<>();
        yCategories = new ArrayList<>();
        zCategories = new ArrayList<>();

        colorMin = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null);
        colorMax = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null);

        // color / grouping column
        String colorColName = plotConfig.getAdditionalColumns().get("color");
        // A color name that is set but does not resolve to a column is rejected, so the lookup
        // below only fails to find a column when no color was configured.
        if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && data.getColumn(colorColName) == null) {
            throw new ChartConfigurationException("column_missing.color", colorColName);
        }
        colorColumn = data.getColumn(colorColName);

        // y column
        String yColName = plotConfig.getAdditionalColumns().get("3d_y_axis_column");
        if (ChartConfigUtilities.INSTANCE.isValueSet(yColName) && data.getColumn(yColName) == null) {
            throw new ChartConfigurationException("column_missing.scatter3d.y", yColName);
        }
        // Without a y column, rows use rowCounter as y and the axis description is null.
        if (yColName != null) {
            yColumn = data.getColumn(yColName);
        }

        // x column
        if (ChartConfigUtilities.INSTANCE.isXAxisColumnSet(chartConfig)) {
            // xColumn stays null unless the chart's x-axis column is set; rows then use rowCounter
            // as x.
            xColumn = data.getColumn(chartConfig.getXAxisConfiguration().getColumn());
        }

        // Date-time color columns are treated like nominal ones: each distinct string value
        // becomes its own series, and no color axis or numeric color scripts are produced.
        hasNominalColorColumn = colorColumn != null && (colorColumn.isNominal() || colorColumn.isDateTime());

        // z axis columns
        List<ChartDataColumn> listZCols = new ArrayList<>();

        // check consistency of data types
        DataType firstDataType = null;
        String firstDataTypeColName = null;
        // The first configured column fixes the expected type: nominal, numerical, or otherwise
        // date-time. Every later column must report the same DataType. For example, a numerical
        // column a followed by a nominal column b throws column_wrong_type.mix with (a, b). This
        // keeps a single z axis type valid for all columns.
        for (String yColumnName : plotConfig.getColumns()) {
            ChartDataColumn column = data.getColumn(yColumnName);
            if (firstDataType == null) {
                if (column.isNominal()) {
                    firstDataType = DataType.NOMINAL;
                } else if (column.isNumerical()){
                    firstDataType = DataType.NUMERICAL;
                } else {
                    firstDataType = DataType.DATE_TIME;
                }
                firstDataTypeColName = yColumnName;
            }
            if (column.getDataType() != firstDataType) {
                throw new ChartConfigurationException("column_wrong_type.mix", firstDataTypeColName, yColumnName);
            }
            listZCols.add(column);
        }
        // if there is a color column, we use only the first column, otherwise we create a series per col
        zColumns = colorColumn != null ? Collections.singletonList(listZCols.get(0)) : listZCols;
    }

    @Override
    public Consumer<ChartDataRow> getDataRowConsumer() {
        // The returned lambda shares and mutates the builder's fields, so rows must be fed one at
        // a time after initializeBuilder. Each row adds one point per z column.
        return (row -> {
            // preprocess nominal x/y categories
            int nominalXIndex = -1;
            // Nominal x values become category indices. For example, the rows "b", "a", "b" give x
            // = 0, 1, 0 and leave xCategories as [b, a].
            if (xColumn != null && xColumn.isNominal()) {
                String nominalValue = row.getValueAsString(xColumn);
                nominalXIndex = xCategories.indexOf(nominalValue);
                if (nominalXIndex == -1) {
                    xCategories.add(nominalValue);
                    nominalXIndex = xCategories.size() - 1;
                }
            }
            int nominalYIndex = -1;
            if (yColumn != null && yColumn.isNominal()) {
                String nominalValue = row.getValueAsString(yColumn);
                nominalYIndex = yCategories.indexOf(nominalValue);
                if (nominalYIndex == -1) {
                    yCategories.add(nominalValue);
                    nominalYIndex = yCategories.size() - 1;
                }
            }

            // one value per z column
            for (ChartDataColumn zCol : zColumns) {
                List<Scatter3DValues> list;
                // with color column -> one series per color value
                if (colorColumn != null) {
                    // With a nominal color column, the key is the row's color value, so each
                    // distinct value is a series. With a numeric color column, the key is the
                    // column name, so all points form one series colored per point.
                    list = scatterValues.computeIfAbsent(hasNominalColorColumn ? row.getValueAsString(colorColumn) : colorColumn.getName(), k -> new ArrayList<>());
                } else { // no color column -> one series per z dim
                    list = scatterValues.computeIfAbsent(zCol.getName(), k -> new ArrayList<>());
                }
                Scatter3DValues value = new Scatter3DValues();

                // set x axis
                if (xColumn != null) {
                    if (xColumn.isNominal()) {
                        value.setX(nominalXIndex);
                    } else {
                        value.setX(row.getValue(xColumn));
                    }
                } else {
                    // rowCounter changes only once per row, so every z column of the same row gets
                    // the same x. For example, the sixth row gets x = 5.
                    value.setX(rowCounter);
                }
                // set y axis
                if (yColumn != null) {
                    if (yColumn.isNominal()) {
                        value.setY(nominalYIndex);
                    } else {
                        value.setY(row.getValue(yColumn));
                    }
                } else {
                    // Same fallback as x. With neither an x nor a y column, each point lies on the
                    // diagonal x = y = row index.
                    value.setY(rowCounter);
                }
                // set z value
                if (zCol.isNominal()) { // nominal z values are mapped to category indices
                    String nominalValue = row.getValueAsString(zCol);
                    int nominalZIndex = zCategories.indexOf(nominalValue);
                    if (nominalZIndex == -1) {
                        zCategories.add(nominalValue);
                        nominalZIndex = zCategories.size() - 1;
                    }
                    value.setZ(nominalZIndex);
                } else {
                    value.setZ(row.getValue(zCol));
                }
                // register color min max
                if (colorColumn != null && !hasNominalColorColumn) {
                    // The numeric color value is stored on the point for the sGC field and fed
                    // into both aggregators to track the range for writeColorAxis.
                    double colVal  = row.getValue(colorColumn);
                    value.setColorValue(colVal);
                    colorMin.countDirectly(colVal);
                    colorMax.countDirectly(colVal);
                }

                list.add(value);
            }

            // Incremented after all z columns of the row are handled, which keeps the fallback
            // coordinate identical across one row's points.
            rowCounter += 1;
        });
    }

    @Override
    public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor) throws ChartGenerationException {
        try {
            int counter = 0;
            for (Map.Entry<String, List<Scatter3DValues>> series : scatterValues.entrySet()) {
                // The first series is written into an object that is already open when this method
                // is called. Each further series closes the previous object and opens its own, and
                // the last one is left open.
                if (counter > 0) {
                    accumulator.writeEndObject(); // previous plot end
                    accumulator.writeStartObject(); // next plot start
                }
                // basic data information
                accumulator.writeFieldName("name");
                // Series names longer than 30 characters are shortened by the utility before
                // writing.
                HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, series.getKey(), 30);
                accumulator.writeFieldName("type");
                accumulator.writeString(getHighChartsType());
                accumulator.writeFieldName("turboThreshold");
                // A turboThreshold of 0 lifts Highcharts' point-count limit for object-formatted
                // data, so series of any size keep their per-point x, y and z objects.
                accumulator.writeNumber(0);

                // styling configuration
                HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(), plotConfig, plotIndex, counter);

                // plot axis reference
                HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

                // actual data
                accumulator.writeFieldName("data");
                accumulator.writeStartArray();

                List<Scatter3DValues> scatterValuesList = series.getValue();
                // This sorts the stored list in place by x. For nominal x the order follows
                // category indices, not the category strings.
                scatterValuesList.sort(Comparator.comparingDouble(Scatter3DValues::getX));
                int i = 0;
                for (Scatter3DValues val : scatterValuesList) {
                    accumulator.writeStartObject();
                    accumulator.writeFieldName("x");
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getX());
                    accumulator.writeFieldName("y");
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getY());
                    accumulator.writeFieldName("z");
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getZ());
                    // Same condition as in the row consumer, so sGC is written exactly for points
                    // that received a color value.
                    if (colorColumn != null && !hasNominalColorColumn) {
                        accumulator.writeFieldName("sGC");
                        HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getColorValue());
                    }
                    accumulator.writeEndObject();

                    // The progress index i restarts at 0 for each series.
                    checkProgressMonitor(progressMonitor, i++, 1, zColumns.size());
                }

                accumulator.writeEndArray();

                counter++;
            }
        } catch (IOException e) {
            // IO failures are rethrown as a generation failure that carries the plot type.
            throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
        }
    }

    @Override
    public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
        try {
            // The options object is keyed by the same type string as the series, so it applies to
            // every series of this plot.
            accumulator.writeFieldName(getHighChartsType());
            accumulator.writeStartObject();

            writeCustomTooltip(accumulator);

            // add additional options (typeSpecific)
            HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());

            accumulator.writeEndObject();
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
        }
    }


    @Override
    public void writeXAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
        writeCategories(accumulator, xCategories);
    }

    @Override
    public void writeYAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
        writeCategories(accumulator, yCategories);
    }

    @Override
    public void writeZAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
        writeCategories(accumulator, zCategories);
    }

    @Override
    public void writeColorAxis(JsonGenerator accumulator) throws ChartGenerationException {
        // Nothing is written unless the color column is numeric. Configured bounds override the
        // collected ones independently. For example, color values 3, 7 and -1 with only a
        // configured max of 10 give min -1 and max 10.
        if (colorColumn != null && !hasNominalColorColumn) {
            try {
                accumulator.writeFieldName("min");
                if (chartConfig.getColorAxisConfiguration().getMinValue() != null) {
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, chartConfig.getColorAxisConfiguration().getMinValue());
                } else {
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, colorMin.getAggregationValue());
                }
                accumulator.writeFieldName("max");
                if (chartConfig.getColorAxisConfiguration().getMaxValue() != null) {
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, chartConfig.getColorAxisConfiguration().getMaxValue());
                } else {
                    HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, colorMax.getAggregationValue());
                }

                // gridLineWidth 0 removes grid lines from the color axis.
                accumulator.writeFieldName("gridLineWidth");
                accumulator.writeNumber(0);

            } catch (IOException e) {
                throw new ChartGenerationException("generation_failure.write.color_axis", e, plotConfig.getPlotType());
            }
        }
    }

    @Override
    public RegularAxisType getXAxisType() {
        // Falls back to LINEAR_AUTO whenever the utility returns no type for the column, including
        // when no x column was configured.
        return ChartConfigUtilities.INSTANCE.getTypeForColumn(xColumn).orElse(RegularAxisType.LINEAR_AUTO);
    }

    @Override
    public RegularAxisType getYAxisType() {
        return ChartConfigUtilities.INSTANCE.getTypeForColumn(yColumn).orElse(RegularAxisType.LINEAR_AUTO);
    }

    @Override
    public RegularAxisType getZAxisType() {
        // Only the first z column is inspected. initializeBuilder has already made all configured
        // z columns share one data type.
        return ChartConfigUtilities.INSTANCE.getTypeForColumn(zColumns.get(0)).orElse(RegularAxisType.LINEAR_AUTO);
    }

    @Override
    public String getXAxisDescription() {
        // Null when the axis has no column and uses row indices.
        return xColumn != null ? xColumn.getName() : null;
    }

    @Override
    public String getYAxisDescription() {
        return yColumn != null ? yColumn.getName() : null;
    }

    @Override
    public String getZAxisDescription() {
        // The description is derived from every column in zColumns, which is just one column when
        // a color column exists.
        return HTML5ChartGenerationUtilities.INSTANCE.getAxisDescriptionForColumns(zColumns);
    }

    @Override
    public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
        // Scripts go in this order: the 3D base module first, then either the numeric color pair
        // or the hover-highlight plugin, then the rotation plugin marked Position.AFTER.
        List<HTML5AdditionalScripts> scripts = new ArrayList<>();
        scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(SCATTER3D_RESOURCE)));
        // color scripts
        if (colorColumn != null && !hasNominalColorColumn) {
            scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(HEATMAP_JS_RESOURCE)));
            scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(SCATTER3D_NUMERICAL_COLOR_RESOURCE)));
        } else {
            scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
        }
        // Rotation
        scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(ROTATION_3D_RESOURCE), HTML5AdditionalScripts.Position.AFTER));
        return scripts;
    }

    @Override
    protected String getHighChartsType() {
        return plotConfig.getPlotType();
    }

    /**
     * Builds a pointFormat that shows all three coordinates, placing the configured prefix and
     * suffix around the values.
     */
    private void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
        accumulator.writeFieldName("tooltip");
        accumulator.writeStartObject();

        ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();
        Integer valueDecimals = tooltipConfig.getValueDecimals();
        String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
        String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";
        // build new string format for scatter tooltip
        String pointX;
        String pointY;
        String pointZ;
        // With decimals set, a numerical x gets grouping plus that many decimals. A non-numerical
        // x column shows its category name without prefix or suffix, and a missing x column shows
        // the plain row index. For example, valueDecimals 2 and prefix "$" turn a numerical x into
        // ${point.x:,.2f}.
        if (valueDecimals != null) {
            if (xColumn != null && xColumn.isNumerical()) {
                pointX = prefix + "{point.x:,." + valueDecimals + "f}" + suffix;
            } else {
                pointX = xColumn != null ? "{point.category}" : "{point.x:,f}";
            }
            if (yColumn != null && yColumn.isNumerical()) {
                pointY = prefix + "{point.y:,." + valueDecimals + "f}" + suffix;
            } else {
                // A non-numerical y keeps prefix, suffix and the decimal count but drops the
                // thousands grouping.
                pointY = prefix + "{point.y:." + valueDecimals + "f}" + suffix;
            }
            if (zColumns.get(0).isNumerical()) {
                pointZ = prefix + "{point.z:,." + valueDecimals + "f}" + suffix;
            } else {
                pointZ = prefix + "{point.z:." + valueDecimals + "f}" + suffix;
            }
        } else {
            if (xColumn != null && xColumn.isNumerical()) {
                pointX = prefix + "{point.x}" + suffix;
            } else {
                // Without decimals, nominal x columns still show the category name, while a
                // missing x column shows the raw index from point.x.
                pointX = xColumn != null ? "{point.category}" : "{point.x}";
            }
            if (yColumn != null && yColumn.isNumerical()) {
                pointY = prefix + "{point.y:,f}" + suffix;
            } else {
                pointY = prefix + "{point.y}" + suffix;
            }
            if (zColumns.get(0).isNumerical()) {
                pointZ = prefix + "{point.z:,f}" + suffix;
            } else {
                pointZ = prefix + "{point.z}" + suffix;
            }
        }

        // For example, numerical columns on all three axes with no decimals and empty prefix and
        // suffix give "X: <b>{point.x}</b>, Y: <b>{point.y:,f}</b>, Z: <b>{point.z:,f}</b>".
        String tooltipString = "X: <b>" +
                pointX + "</b>, Y: <b>" +
                pointY + "</b>" + ", Z: <b>" +
                pointZ + "</b>";

        accumulator.writeFieldName("pointFormat");
        accumulator.writeString(tooltipString);

        // We set this to "" because we've already embedded it into pointFormat.
        accumulator.writeFieldName("valuePrefix");
        accumulator.writeString("");
        accumulator.writeFieldName("valueSuffix");
        accumulator.writeString("");

        accumulator.writeEndObject();
    }

    /**
     * An empty list writes nothing, so axes without nominal data receive no categories.
     */
    private void writeCategories(JsonGenerator accumulator, List<String> categories) throws ChartGenerationException {
        if (categories.isEmpty()) {
            return;
        }
        try {
            HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, categories);
        } catch (IOException e) {
            throw new ChartGenerationException("generation_failure.write.add_category_values", e, plotConfig.getPlotType());
        }
    }
}
