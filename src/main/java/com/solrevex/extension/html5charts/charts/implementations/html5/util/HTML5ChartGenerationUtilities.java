package com.solrevex.extension.html5charts.charts.implementations.html5.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelFilterConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotDataLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotTypeSpecificConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.HorizontalAlignment;
import com.solrevex.extension.html5charts.charts.configuration.common.LineType;
import com.solrevex.extension.html5charts.charts.configuration.common.MarkerShape;
import com.solrevex.extension.html5charts.charts.configuration.common.VerticalAlignment;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.operator.preprocessing.transformation.aggregation.MaxAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.MeanAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.MedianAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.MinAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalCountAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalModeAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.PercentileAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.ProductAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.StandardDeviationAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.SumAggregator;
import com.solrevex.operator.preprocessing.transformation.aggregation.VarianceAggregator;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Utility methods for writing the JSON configuration of HTML5 charts. Callers must ensure proper
 * opening/ending of objects. This enum does only define some utility methods not related to
 * specific implementations.
 *
 */
public enum HTML5ChartGenerationUtilities {
    /**
     * Single shared instance; the class holds no mutable state.
     */
    INSTANCE;

    /**
     * Constant indicating that a string should be cut off at a length of 70 at character
     * rendering.
     */
    public static final int STRING_LENGTH_LONG = 70;
    /**
     * Constant indicating that a string should be cut off at a length of 50 chars at character
     * rendering.
     */
    public static final int STRING_LENGTH_DEFAULT = 50;
    /**
     * Constant indicating that a string should be cut off at a length of 30 chars at character
     * rendering.
     */
    public static final int STRING_LENGTH_SHORT = 30;
    /**
     * Constant indicating that a string should be cut off at a length of 10 chars at character
     * rendering.
     */
    public static final int STRING_LENGTH_VERY_SHORT = 10;
    /**
     * Dots which are used to mark that the string has been cut off.
     */
    private static final String STRING_CUTOFF_INDICATOR = "...";
    /**
     * Valid names for filter properties.
     */
    private static final List<String> VALID_FILTER_PROPERTY_NAMES = Arrays.asList("x", "y", "total", "percentage");
    /**
     * Filter which is used to mark that all numerical item should be labeled.
     */
    private static final String WILDCARD_FILTER = "*";
    /**
     * The unicode character which is used to draw dots in series names.
     */
    public static final String SERIES_DOT_UNICODE = "\u25cf";

    /**
     * JSON has no literal for NaN or infinity, so these values are written as null to keep the
     * output valid JSON.
     */
    public void writeDoubleOrNull(JsonGenerator writer, Double value) throws IOException {
        if (value == null || Double.isNaN(value) || Double.isInfinite(value)) {
            writer.writeNull();
        } else {
            writer.writeNumber(value);
        }
    }


    public void writeDoubleOrNull(JsonGenerator writer, double value) throws IOException {
        writeDoubleOrNull(writer, Double.valueOf(value));
    }

    /**
     * Writes a string together with a condition that it should not exceed a certain length. If that
     * is the case, the string will be cut off accordingly. The cutoff point has a threshold so strings
     * only slightly longer than the limit are not cut off.
     *
     * @param writer
     *            the writer to store the output in.
     * @param value
     *            the string to write.
     */
    public void writeStringWithMaxLength(JsonGenerator writer, String value) throws IOException {
        writeStringWithMaxLength(writer, value, STRING_LENGTH_DEFAULT);
    }

    /**
     * Writes a string together with a condition that it should not exceed a certain length. If that
     * is the case, the string will be cut off accordingly. The cutoff point has a threshold so strings
     * only slightly longer than the limit are not cut off.
     *
     * @param writer
     *            the writer to store the output in.
     * @param value
     *            the string to write.
     * @param maxLength
     *            the maximum number of characters to allow, before cutting off the string. must be
     *            greater than zero
     */
    public void writeStringWithMaxLength(JsonGenerator writer, String value, int maxLength) throws IOException {
        // A null string is written as "?" rather than a JSON null.
        if (value == null) {
            value = "?";
        } else {
            // The cutoff only applies once the string exceeds maxLength plus the indicator length,
            // so the output never exceeds maxLength + 3 characters. With maxLength 50, a
            // 53-character string is kept whole, while a 54-character string becomes its first 50
            // characters plus "...", which is 53.
            if (value.length() > maxLength + STRING_CUTOFF_INDICATOR.length()) {
                value = value.substring(0, maxLength) + STRING_CUTOFF_INDICATOR;
            }
        }
        writer.writeString(value);
    }


    /**
     * Writes a text style configuration.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param jsonKey
     *            under what key the style configuration should be saved belonging. Default value if
     *            this parameter is null is <code>style</code>.
     * @param style
     *            the style to write.
     */
    public void writeTextStyleConfiguration(JsonGenerator accumulator, String jsonKey,
                                            ChartTextStyleConfiguration style) throws IOException {
        if (style == null) {
            return;
        }
        // A null key falls back to "style"; a null style writes nothing, not even the key.
        if (jsonKey == null) {
            jsonKey = "style";
        }

        accumulator.writeFieldName(jsonKey);
        accumulator.writeStartObject();

        // textOutline is only disabled together with an explicit color.
        if (ChartConfigUtilities.INSTANCE.isValueSet(style.getColor())) {
            accumulator.writeFieldName("color");
            accumulator.writeString(style.getColor());
            accumulator.writeFieldName("textOutline");
            accumulator.writeString("none");
        }
        if (style.getFontSize() != null) {
            accumulator.writeFieldName("fontSize");
            accumulator.writeNumber(style.getFontSize().intValue());
        }
        // fontWeight is always written, so a style never inherits bold from elsewhere.
        accumulator.writeFieldName("fontWeight");
        if (style.isBold()) {
            accumulator.writeString("bold");
        } else {
            accumulator.writeString("normal");
        }
        if (style.isItalic()) {
            accumulator.writeFieldName("fontStyle");
            accumulator.writeString("italic");
        }

        accumulator.writeEndObject();
    }

    /**
     * Writes the entries of the type specific configuration as additional options.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param specificConfig
     *            the configuration to read from.
     */
    public void writeAdditionalOptions(JsonGenerator accumulator, ChartPlotTypeSpecificConfiguration specificConfig)
            throws IOException {
        // Entries are written in the map's iteration order under their own keys. Keys that are
        // also written elsewhere in the same object appear twice.
        for (Map.Entry<String, Object> entry : specificConfig.getConfiguration().entrySet()) {
            accumulator.writeFieldName(entry.getKey());
            accumulator.writeObject(entry.getValue());
        }
    }

    /**
     * Save categories in the currently open object to the given writer. Assumes that the object has
     * already been opened before calling this method.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param chartConfig
     *            the configuration to read from.
     * @param categories
     *            the values to use for categories.
     */
    public void writeCategories(JsonGenerator accumulator, ChartConfiguration chartConfig, Collection<String> categories)
            throws IOException {
        // An empty collection writes nothing at all, not even an empty categories array.
        if (!categories.isEmpty()) {
            accumulator.writeFieldName("endOnTick");
            accumulator.writeBoolean(false);
            // Categories sit at positions 0 to size - 1; with 4 categories, max is 3. Polar charts
            // skip min and max.
            if (!chartConfig.getGeneralConfiguration().isPolar()) {
                accumulator.writeFieldName("min");
                accumulator.writeNumber(0);
                accumulator.writeFieldName("max");
                accumulator.writeNumber(categories.size() - 1);
            }else {
                // use this to align ticks with categories for polar charts
                accumulator.writeFieldName("tickmarkPlacement");
                accumulator.writeString("on");
            }
            accumulator.writeFieldName("categories");
            accumulator.writeStartArray();
            for (String category : categories) {
                accumulator.writeString(category);
            }
            accumulator.writeEndArray();
        }
    }

    /**
     * Writes the ID of the axis into the currently open object. Assumes that the object has already
     * been opened before calling this method.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param axisConfig
     *            the configuration to read from.
     */
    public void writeAxisId(JsonGenerator accumulator, ChartAxisConfiguration axisConfig) throws IOException {
        boolean idDefined = ChartConfigUtilities.INSTANCE.isValueSet(axisConfig.getId());
        accumulator.writeFieldName("id");
        if (idDefined) {
            accumulator.writeString(axisConfig.getId());
        } else {
            // A random id is generated on every call and is not stored back into axisConfig.
            // Anything else that refers to this axis by axisConfig.getId() will not match it
            // unless the id was set.
            accumulator.writeString(UUID.randomUUID().toString());
        }
    }

    /**
     * Writes the plot configuration part that references the axes that belong to the plot. Assumes
     * that the object has already been opened before calling this method.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param chartConfig
     *            the configuration to read from.
     * @param plotConfig
     *            the configuration to read from.
     */
    public void writePlotAxisReference(JsonGenerator accumulator, ChartConfiguration chartConfig,
                                       ChartPlotConfiguration plotConfig) throws IOException {
        if(!chartConfig.getYAxisConfigurations().isEmpty()){
        accumulator.writeFieldName("yAxis");
        // The plot's own y-axis id is used only if it matches a configured y axis. Otherwise the
        // plot falls back to the first y axis, which therefore must have an id set.
        if (ChartConfigUtilities.INSTANCE.isValueSet(plotConfig.getYAxisId())
                && chartConfig.getYAxisConfigurations().stream()
                .anyMatch(y -> plotConfig.getYAxisId().equals(y.getId()))) {
            accumulator.writeString(plotConfig.getYAxisId());
        } else {
            accumulator.writeString(chartConfig.getYAxisConfigurations().get(0).getId());
        }
        }
        // The x-axis reference is always written, so an x-axis configuration must exist even when
        // there are no y axes.
        accumulator.writeFieldName("xAxis");
        accumulator.writeString(chartConfig.getXAxisConfiguration().getId());
    }

    /**
     * Writes the style configuration for the plot. Assumes that the object has already been opened
     * before calling this method.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param styleConfig
     *            the configuration to read from.
     * @param plotConfig
     *            the plot configuration object, necessary for expert settings.
     * @param plotIndex
     *            the index of the plot.
     * @param elementIndex
     *            the index of the element in the plot. This is used to differentiate between
     *            several elements that belong to the same plot.
     */
    public void writePlotStyleConfiguration(JsonGenerator accumulator, ChartPlotStyleConfiguration styleConfig,
                                            ChartPlotConfiguration plotConfig, int plotIndex, int elementIndex) throws IOException {
        // Scatter-like plots always get markers and a line width of 0, whatever the style
        // configuration says.
        boolean isScatter = plotConfig != null && ("scatter".equals(plotConfig.getPlotType())
                || "scatter3d".equals(plotConfig.getPlotType()) || "packedbubble".equals(plotConfig.getPlotType()));
        accumulator.writeFieldName("visible");
        accumulator.writeBoolean(styleConfig.isVisible());
        // showInLegend is only written when false.
        if (!styleConfig.isShowInLegend()) {
            accumulator.writeFieldName("showInLegend");
            accumulator.writeBoolean(styleConfig.isShowInLegend());
        }
        accumulator.writeFieldName("fillOpacity");
        // This is the area opacity; the marker opacity below is written under the same key inside
        // the marker object.
        accumulator.writeNumber(styleConfig.getAreaFillOpacity());
        if (ChartConfigUtilities.INSTANCE.isValueSet(styleConfig.getMissingColor())) {
            accumulator.writeFieldName("nullColor");
            accumulator.writeString(styleConfig.getMissingColor());
        }

        accumulator.writeFieldName("marker");
        accumulator.writeStartObject();
        accumulator.writeFieldName("enabled");
        // scatter-like plots always show their markers
        accumulator.writeBoolean(styleConfig.isMarkersEnabled() || isScatter);
        accumulator.writeFieldName("symbol");
        MarkerShape markerShape = styleConfig.getMarkerShape();
        // A null marker shape makes this switch throw a NullPointerException; any unlisted shape
        // falls back to circle.
        switch (markerShape) {
            case CIRCLE:
                accumulator.writeString("circle");
                break;
            case SQUARE:
                accumulator.writeString("square");
                break;
            case DIAMOND:
                accumulator.writeString("diamond");
                break;
            case TRIANGLE:
                accumulator.writeString("triangle");
                break;
            case TRIANGLE_DOWN:
                accumulator.writeString("triangle-down");
                break;
            default:
                accumulator.writeString("circle");
                break;
        }
        double markerSize = styleConfig.getMarkerSize();
        // A negative marker size means unset, and the radius is left out.
        if (markerSize >= 0.0) {
            accumulator.writeFieldName("radius");
            accumulator.writeNumber(markerSize);
        }

        accumulator.writeFieldName("fillOpacity");
        accumulator.writeNumber(styleConfig.getMarkerFillOpacity());
        accumulator.writeEndObject();

        double lineWidth = styleConfig.getLineWidth();
        // As with the marker size, a negative line width leaves the key out.
        if (lineWidth >= 0.0) {
            accumulator.writeFieldName("lineWidth");
            accumulator.writeNumber(isScatter ? 0.0 : lineWidth);
        }
        Object hiddenFlagValue = plotConfig != null
                ? plotConfig.getTypeSpecificConfiguration().getValue("hidden-flag-animation") : null;
        // Boolean.parseBoolean is true only for "true", ignoring case. Any other present value,
        // such as "yes", turns animation off. An absent flag leaves animation unset.
        if (hiddenFlagValue != null && !Boolean.parseBoolean(String.valueOf(hiddenFlagValue))) {
            accumulator.writeFieldName("animation");
            accumulator.writeBoolean(false);
        }
        // Plots with a higher index get a higher zIndex.
        accumulator.writeFieldName("zIndex");
        accumulator.writeNumber(plotIndex);

        // write the color for the current plot
        writeColor(accumulator, styleConfig, plotIndex, elementIndex);
        writeLineType(accumulator, "dashStyle", styleConfig.getLineType());
        writePlotDataLabelConfiguration(accumulator, styleConfig.getDataLabelConfiguration(), plotConfig,
                elementIndex);
    }

    /**
     * Writes the color of the plot
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param styleConfig
     *            the configuration to read from.
     * @param plotIndex
     *            the index of the plot.
     * @param elementIndex
     *            the index of the element.
     */
    public void writeColor(JsonGenerator accumulator, ChartPlotStyleConfiguration styleConfig, int plotIndex,
                           int elementIndex) throws IOException {
        int numberOfColors = styleConfig.getColors() != null ? styleConfig.getColors().length : 0;
        accumulator.writeFieldName("color");
        if (styleConfig.getColors() != null && numberOfColors > 0) {
            // Colors are reused cyclically. With 3 colors, elementIndex 4 uses colors[1]. A
            // negative elementIndex would give a negative index and fail.
            accumulator.writeString(styleConfig.getColors()[elementIndex % numberOfColors]);
        } else {
            // Without configured colors, the default palette color for the element index is used.
            accumulator.writeString(ChartConfigUtilities.INSTANCE.getDefaultColor(elementIndex));
        }
    }

    /**
     * Writes the array of colors specified in the configuration. If no array is defined, the method
     * does nothing.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param styleConfig
     *            the configuration to read from.
     */
    public void writeColorsArray(JsonGenerator accumulator, ChartPlotStyleConfiguration styleConfig) throws IOException {
        String[] colorArray = styleConfig.getColors();
        // A null array writes nothing, but an empty array writes an empty colors list.
        if (colorArray != null) {
            accumulator.writeFieldName("colors");
            accumulator.writeStartArray();
            for (String color : colorArray) {
                accumulator.writeString(color);
            }
            accumulator.writeEndArray();
        }
    }

    /**
     * Writes the complete dataLabels object, including format, filter and text style, and closes
     * it again. labelConfig and its filter must not be null, but plotConfig may be.
     */
    public void writePlotDataLabelConfiguration(JsonGenerator accumulator,
                                                ChartPlotDataLabelsConfiguration labelConfig,
                                                ChartPlotConfiguration plotConfig,
                                                int elementIndex) throws IOException {
        boolean isPareto = plotConfig != null && "pareto".equals(plotConfig.getPlotType());
        boolean isPackedBubble = plotConfig != null && "packedbubble".equals(plotConfig.getPlotType());
        boolean isTreeMap = plotConfig != null && "treemap".equals(plotConfig.getPlotType());
        accumulator.writeFieldName("dataLabels");
        accumulator.writeStartObject();
        accumulator.writeFieldName("enabled");
        accumulator.writeBoolean(labelConfig.isEnabled());

        // write the user defined chart label setting
        String format = labelConfig.getFormat();
        if (ChartConfigUtilities.INSTANCE.isValueSet(format)) {
            accumulator.writeFieldName("format");
            // A format without a placeholder is treated as a suffix for the point value. For
            // example, " kg" becomes "{y} kg", or "{point.name} kg" for packed bubble and treemap
            // plots.
            if (!format.contains("{")) {
                // grab only the series value and append user settings
                if (isPareto) {
                    // The second element of a pareto plot is given two decimals and a percent
                    // sign; every other element uses the raw y value.
                    if (elementIndex == 1) {
                        format = "{y:.2f}%" + format;
                    } else {
                        format = "{y}" + format;
                    }
                } else if (isPackedBubble || isTreeMap) {
                    format = "{point.name}" + format;
                } else {
                    format = "{y}" + format;
                }
            }
            accumulator.writeString(format);
        } else {
            // Without a user format, only the second pareto element and packed bubble plots get an
            // explicit format. Treemap plots write none here.
            if (isPareto && elementIndex == 1) {
                accumulator.writeFieldName("format");
                accumulator.writeString("{y:.2f}%");
            } else if (isPackedBubble) {
                accumulator.writeFieldName("format");
                accumulator.writeString("{point.name}");
            }
        }

        // write the filter configuration only when the filter is enabled and a valid property is set
        ChartPlotDataLabelFilterConfiguration filter = labelConfig.getFilter();
        String filterProperty = filter.getFilterProperty();
        String filterValue = filter.getFilterValue();
        // indexOf gives -1 when the property is null, is not among the plot columns, or there is
        // no plot configuration. A -1 never selects the "no labels" branch.
        int propertyColIndex = plotConfig != null ? plotConfig.getColumns().indexOf(filterProperty) : -1 ;
        String yAxisLabelFilter = "y";

        // The label goes on the y value in three cases: a filter value without a property, this
        // element's index equalling the property's position in the plot columns, or the wildcard.
        // The index comparison assumes that element indices follow the order of
        // plotConfig.getColumns().
        if ((!ChartConfigUtilities.INSTANCE.isValueSet(filterProperty) && ChartConfigUtilities.INSTANCE.isValueSet(filterValue)) || elementIndex == propertyColIndex || WILDCARD_FILTER.equals(filterProperty)) {
            // if someone specifies a filter value even if he has not selected a name, the system will just
            // select y
            filterProperty = yAxisLabelFilter;
        } else if (propertyColIndex > -1 ){
            // if user has specified a filter and the plot element index does not match the filter specified
            // there are no labels shown for this series
            filterProperty = "no_labels_shown_for_this_series";
        } else {
            // in any other case, if the filter property is not valid, set it to null so that it will not be written
            if (!VALID_FILTER_PROPERTY_NAMES.contains(filterProperty)) {
                filterProperty = null;
            }
        }
        // The filter is written only when enabled and a property survived the checks above. The
        // value is always written as a string.
        if (filter.isEnabled() && ChartConfigUtilities.INSTANCE.isValueSet(filterProperty)) {
            accumulator.writeFieldName("filter");
            accumulator.writeStartObject();

            accumulator.writeFieldName("operator");
            String filterOperator;
            // Any operator other than the four listed, for example equality, is written as "==".
            switch (filter.getFilterOperator()) {
                case LESS_THAN:
                    filterOperator = "<";
                    break;
                case GREATER_THAN:
                    filterOperator = ">";
                    break;
                case LESS_EQUALS:
                    filterOperator = "<=";
                    break;
                case GREATER_EQUALS:
                    filterOperator = ">=";
                    break;
                default:
                    filterOperator = "==";
                    break;
            }
            accumulator.writeString(filterOperator);

            accumulator.writeFieldName("property");
            accumulator.writeString(filterProperty);

            accumulator.writeFieldName("value");
            accumulator.writeString(filterValue);

            accumulator.writeEndObject();
        }

        // write style
        INSTANCE.writeTextStyleConfiguration(accumulator, "style", labelConfig.getStyle());

        accumulator.writeEndObject();
    }

    /**
     * Writes information about the line type.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param jsonObject
     *            under which key the line type should be saved. Default value if this parameter is
     *            null is <code>dashStyle</code>.
     * @param lineType
     *            the line type to write.
     */
    public void writeLineType(JsonGenerator accumulator, String jsonObject, LineType lineType) throws IOException {
        if (jsonObject == null) {
            jsonObject = "dashStyle";
        }

        accumulator.writeFieldName(jsonObject);
        // lineType must not be null, or the switch throws a NullPointerException; unlisted types
        // are written as solid.
        switch (lineType) {
            case DOT:
                accumulator.writeString("dot");
                break;
            case DASH:
                accumulator.writeString("dash");
                break;
            case DASH_DOT:
                accumulator.writeString("dashdot");
                break;
            case DASH_DOT_DOT:
                accumulator.writeString("dashdotdot");
                break;
            case SHORT_DOT:
                accumulator.writeString("shortdot");
                break;
            case SHORT_DASH:
                accumulator.writeString("shortdash");
                break;
            case SHORT_DASH_DOT:
                accumulator.writeString("shortdashdot");
                break;
            case SHORT_DASH_DOT_DOT:
                accumulator.writeString("shortdashdotdot");
                break;
            case LONG_DASH:
                accumulator.writeString("longdash");
                break;
            case LONG_DASH_DOT:
                accumulator.writeString("longdashdot");
                break;
            case LONG_DASH_DOT_DOT:
                accumulator.writeString("longdashdotdot");
                break;
            default:
                accumulator.writeString("solid");
                break;
        }
    }

    /**
     * Writes information about the horizontal alignment.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param jsonObject
     *            under which key the alignment should be saved. Default value if this parameter is
     *            null is <code>align</code>.
     * @param horizontalAlignment
     *            the alignment to write.
     */
    public void writeHorizontalAlignment(JsonGenerator accumulator, String jsonObject,
                                         HorizontalAlignment horizontalAlignment) throws IOException {
        if (jsonObject == null) {
            jsonObject = "align";
        }

        accumulator.writeFieldName(jsonObject);
        // A null alignment throws a NullPointerException; anything other than left or right is
        // written as center.
        switch (horizontalAlignment) {
            case LEFT:
                accumulator.writeString("left");
                break;
            case RIGHT:
                accumulator.writeString("right");
                break;
            default:
                accumulator.writeString("center");
                break;
        }
    }

    /**
     * Writes information about the vertical alignment.
     *
     * @param accumulator
     *            the writer to create string representation with.
     * @param jsonObject
     *            under which key the alignment should be saved. Default value if this parameter is
     *            null is <code>verticalAlign</code>.
     * @param verticalAlignment
     *            the alignment to write.
     */
    public void writeVerticalAlignment(JsonGenerator accumulator, String jsonObject,
                                       VerticalAlignment verticalAlignment) throws IOException {
        if (jsonObject == null) {
            jsonObject = "verticalAlign";
        }

        accumulator.writeFieldName(jsonObject);
        // A null alignment throws a NullPointerException; anything other than top or middle is
        // written as bottom.
        switch (verticalAlignment) {
            case TOP:
                accumulator.writeString("top");
                break;
            case MIDDLE:
                accumulator.writeString("middle");
                break;
            default:
                accumulator.writeString("bottom");
                break;
        }
    }

    /**
     * Loads a JavaScript file and inserts it into a string.
     *
     * @param resourcePath
     *            the path to the resource to load.
     * @return the script.
     */
    public String loadScriptFromResources(String resourcePath) {
        // open JavaScriptLibrary from resources
        URL scriptResource = getClass().getResource(resourcePath);
        // A missing resource and an empty script both return "". Callers can only tell them apart
        // from the log.
        if (scriptResource == null) {
            LogService.getRoot().log(Level.SEVERE, "Could not find JavaScript '" + resourcePath + "' "
                    + "for HTML5 charts. HTML5 charts may not work!");
            return "";
        } else {
            try (Scanner scanner = new Scanner(scriptResource.openStream(), StandardCharsets.UTF_8.name())) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // stream at once. An empty file yields "".
                scanner.useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            } catch (IOException e) {
                LogService.getRoot().log(Level.SEVERE,
                        "Could not open JavaScript resource "
                                + "for HTML5 charts. HTML5 charts may not work!", e);
                return "";
            }
        }
    }

    public NumericalAggregator createNumericalAggregator(Aggregation aggregation, Double parameter) {
        NumericalAggregator aggregator;
        switch (aggregation) {
            case AVERAGE:
                aggregator = new MeanAggregator(null);
                break;
            case COUNT:
                aggregator = new NumericalCountAggregator();
                break;
            case MINIMUM:
                aggregator = new MinAggregator(null);
                break;
            case MAXIMUM:
                aggregator = new MaxAggregator(null);
                break;
            case MEDIAN:
                aggregator = new MedianAggregator(null);
                break;
            case MODE:
                aggregator = new NumericalModeAggregator();
                break;
            case PRODUCT:
                aggregator = new ProductAggregator(null);
                break;
            case QUANTILE:
                aggregator = new PercentileAggregator(null);
                double percentile;
                if (parameter != null) {
                    percentile = parameter;
                } else {
                    percentile = 75.0;
                }
                // The percentile is clamped into (0, 100]: -5 becomes 0.1, 150 becomes 100, and a
                // missing parameter becomes 75. NaN passes both comparisons unchanged.
                if (percentile <= 0.0) {
                    percentile = 0.1;
                } else {
                    if (percentile > 100.0) {
                        percentile = 100.0;
                    }
                }
                ((PercentileAggregator) aggregator).setPercentile(percentile);
                break;
            case STANDARD_DEVIATION:
                aggregator = new StandardDeviationAggregator(null);
                break;
            case SUM:
                aggregator = new SumAggregator(null);
                break;
            case VARIANCE:
                aggregator = new VarianceAggregator(null);
                break;

            // Reached only for an aggregation constant without a case above.
            default:
                throw new IllegalArgumentException(
                        "Aggregation '" + aggregation + "' is unknown, cannot instantiate aggregator!");

        }
        // Every aggregator created here skips missing values.
        aggregator.setIgnoreMissing(true);
        return aggregator;
    }

    public String getI18nForAggregation(Aggregation aggregationFunction, Double aggregationParameter,
                                        boolean shortName) {
        Double parameter = null;
        // A parameter is passed only for aggregations that take one. A null parameter falls back
        // to the aggregation's default value.
        if (aggregationFunction.hasParameter()) {
            parameter = aggregationParameter != null ? aggregationParameter
                    : aggregationFunction.getDefaultParameterValue();
        }
        // The label key is built from the lower-cased enum constant name under either the abbr. or
        // the name. prefix.
        return I18N.getGUILabel(
                "persistent_charts.configuration.aggregation.aggregation_function." + (shortName ? "abbr." : "name.")
                        + aggregationFunction.name().toLowerCase(),
                parameter);
    }
    /**
     * Produces the short aggregation label followed by the column in parentheses, for example
     * "<abbr>(age)".
     */
    public String createAggregationSeriesName(Aggregation aggregationFunction, Double aggregationParameter, String columnName) {
        return getI18nForAggregation(aggregationFunction, aggregationParameter, true) + "(" + columnName + ")";
    }

    public String getAxisDescriptionForColumns(List<ChartDataColumn> columns) {
        // A null list is rejected, but an empty list gives an empty description.
        if (columns == null) {
            throw new IllegalArgumentException("columns must not be null!");
        } else {
            // Column names are joined with ", ", for example "a, b".
            return columns.stream().map(ChartDataColumn::getName).collect(Collectors.joining(", "));
        }
    }
}
