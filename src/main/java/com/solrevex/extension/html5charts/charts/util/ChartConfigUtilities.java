package com.solrevex.extension.html5charts.charts.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorBinConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorStopConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotLineConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartColorBinConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartColorStopConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartPlotLineConfigurationObject;
import com.solrevex.extension.html5charts.charts.configuration.impl.ChartYAxisConfigurationObject;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A collection of methods that help with chart configuration.
 *
 */
public enum ChartConfigUtilities {

    /**
     * The singleton instance
     */
    INSTANCE;

    /**
     * The ending for configuration files.
     */
    public static final String CONFIG_FILE_ENDING = "json";
    /**
     * Start, middle and end of the default color axis gradient. The start and end colors are also
     * used for the two default color bins.
     */
    private static final String COLOR_AXIS_DEFAULT_START = "rgba(103,143,248,1.0)";
    private static final String COLOR_AXIS_DEFAULT_MIDDLE = "rgba(247,247,164,1.0)";
    private static final String COLOR_AXIS_DEFAULT_END = "rgba(239,64,64,1.0)";
    /**
     * MATCH keywords must equal the whole lower-cased column name, while CONTAINS keywords may
     * occur anywhere in it. Example: "Day" and "DayOfWeek" are excluded, but "weekday" is not.
     */
    private static final Set<String> PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH;
    private static final Set<String> PLOT_COLUMNS_FORBIDDEN_KEYWORDS_CONTAINS;

    static {
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH = new HashSet<>();
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_CONTAINS = new HashSet<>();
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("date");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("time");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("datetime");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("year");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("month");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.add("day");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_CONTAINS.add("dayof");
        PLOT_COLUMNS_FORBIDDEN_KEYWORDS_CONTAINS.add("monthof");
    }

    /**
     * Whether the given string is not empty.
     *
     * @param value The value.
     * @return {@code true} if {@code value != null && !value.trim().isEmpty()}; {@code false} otherwise.
     */
    public boolean isValueSet(final String value){
        // A string of only whitespace counts as not set.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Whether a primary x-axis column is set.
     *
     * @param chartConfiguration The chart configuration.
     * @return {@code true} if set; {@code false} otherwise.
     */
    public boolean isXAxisColumnSet(final ChartConfiguration chartConfiguration) {
        // A column name consisting only of whitespace counts as not set.
        return isValueSet(chartConfiguration.getXAxisConfiguration().getColumn());
    }

    /**
     * Returns the best category column. If the ID column is nominal or datetime, this column is returned.
     * Otherwise a nominal column with as many distinct values as data points is chosen. If no such column can be found,
     * the first non-special datetime column in the data is returned (if available).
     *
     * @param data The data container.
     * @return The best category column or {@code null} if the data does not contain a suitable column.
     */
    public String getBestCategoryColumnOrNull(final ChartData data){
        final ChartDataColumn idColumn = data.getIDColumn();
        // A nominal or date-time ID column is preferred even though it is special.
        if(idColumn != null && (idColumn.isNominal() || idColumn.isDateTime())){
            return idColumn.getName();
        }
        for(final ChartDataColumn column : data.getAllColumns()){
            // Requires at least as many distinct values as rows, e.g. 100 distinct values in 100
            // rows, so each row gets its own category. Special columns are not excluded in this
            // loop.
            if(column.isNominal() && column.getStatistics().getDistinctNominalValueCount() >= data.size()){
                return column.getName();
            }
        }
        for(final ChartDataColumn column : data.getAllColumns()){
            if(!column.isSpecial() && column.isDateTime()){
                return column.getName();
            }
        }
        return null;
    }

    /**
     * Returns the numerical column with the least missing values. If the data does not contain numerical columns null is returned.
     *
     * @param data The data container.
     * @return The column name or {@code null} if not present.
     */
    public String getLeastMissingNumericalColumn(final ChartData data){
        ChartDataColumn leastMissing = null;
        // Starting at Integer.MAX_VALUE makes the first numerical column always win the first
        // comparison. The strict < keeps the earliest column on ties.
        int missingCount = Integer.MAX_VALUE;
        for(final ChartDataColumn column : data.getAllColumns()){
            if(column.isNumerical() && !column.isSpecial()){
                final int missing = column.getStatistics().getMissingCount();
                if(missing < missingCount){
                    missingCount = missing;
                    leastMissing = column;
                }
            }
        }
        return leastMissing != null ? leastMissing.getName() : null;
    }

    /**
     * Returns the names of all numerical columns. The list can be empty.
     *
     * @param data The data container.
     * @return The list of numerical column names.
     */
    public List<String> getNumericalColumns(final ChartData data){
        // Special columns are included here, unlike in getLeastMissingNumericalColumn.
        return data.getAllColumns().stream()
                .filter(ChartDataColumn::isNumerical)
                .map(ChartDataColumn::getName)
                .collect(Collectors.toList());
    }

    /**
     * Returns a nominal column that can be used best for data grouping. The name of the label column if present and nominal
     * with less than 10 distinct values gets the highest priority. Otherwise, the nominal column with less than 8 distinct
     * values and without missing values is chosen. In case of ties, the first one is chosen. If the data does not contain
     * nominal columns with limited number of distinct values or if only one value occurs in all non-missing values null is returned.
     *
     * @param data The data container.
     * @return The column name or {@code null} if not present.
     */
    public String getBestGroupingNominalColumn(final ChartData data){
        final ChartDataColumn label = data.getLabelColumn();
        // A nominal label column is used as soon as it has fewer than 10 distinct values,
        // regardless of missing values.
        if(label != null && label.isNominal() && label.getStatistics().getDistinctNominalValueCount() < 10){
            return label.getName();
        }
        ChartDataColumn leastDistinctValues = null;
        int distinctValueCount = Integer.MAX_VALUE;
        for(final ChartDataColumn column : data.getAllColumns()){
            // Any missing value disqualifies a column from the fallback search.
            if(!column.isNominal() || column.getStatistics().getMissingCount() != 0){
                continue;
            }
            final double distinct = column.getStatistics().getDistinctNominalValueCount();
            // Allows 2 to 7 distinct values, which excludes constant columns. The strict < keeps
            // the first column on ties, e.g. counts 5, 3, 3 pick the first column with 3.
            if(distinct > 1 && distinct < 8 && distinct < distinctValueCount){
                distinctValueCount = (int)distinct;
                leastDistinctValues = column;
            }
        }
        return leastDistinctValues != null ? leastDistinctValues.getName() : null;
    }

    /**
     * Returns a numerical column that can be used best for color bin grouping. The name of the label column if present and numerical
     * gets the highest priority. Otherwise, the numerical column with the least missing values is chosen.
     * This method also returns {@code null} if the data does not contain a numerical column.
     *
     * @param data The data container.
     * @return The column name or {@code null} if not present.
     */
    public String getBestColorNumericalColumn(final ChartData data){
        final ChartDataColumn label = data.getLabelColumn();
        // A numerical label column is returned regardless of its missing values.
        if(label != null && label.isNumerical()){
            return label.getName();
        }
        return getLeastMissingNumericalColumn(data);
    }

    /**
     * Returns the best columns to be used as an axis in plots. These are numerical columns with few missing values and
     * excluding ID and columns with date/time/year-like names. An empty list is returned if no such column is available.
     *
     * @param data The data container.
     * @param plotProvider A filter for columns suitable for this plot provider. If {@code null}, no filter is applied.
     * @return The names of suitable columns.
     */
    public List<String> getBestNumericalPlotColumns(final ChartData data, final PlotProvider plotProvider){
        if(data == null){
            throw new IllegalArgumentException("data must not be null!");
        }
        // Integer division: 25 rows allow 2 missing values, and fewer than 10 rows allow none.
        final int tenthPercentile = data.size()/10;
        return data.getAllColumns().stream()
                .filter(ChartDataColumn::isNumerical)
                .filter(c -> PLOT_COLUMNS_FORBIDDEN_KEYWORDS_MATCH.stream().noneMatch(k -> c.getName().toLowerCase(Locale.ENGLISH).equals(k)))
                .filter(c -> PLOT_COLUMNS_FORBIDDEN_KEYWORDS_CONTAINS.stream().noneMatch(k -> c.getName().toLowerCase(Locale.ENGLISH).contains(k)))
                .filter(c -> c != data.getIDColumn())
                .filter(c -> plotProvider == null || plotProvider.isDataTypeSupported(c.getDataType()))
                .filter(c -> c.getStatistics().getMissingCount() <= tenthPercentile)
                .map(ChartDataColumn::getName).collect(Collectors.toList());
    }

    /**
     * Returns the best columns of type date-time to be used as an axis in plots. These are columns with few missing values
     * and excluding ID. An empty list is returned if no such column is available.
     *
     * @param data The data container.
     * @return The names of suitable columns.
     */
    public List<String> getBestDatetimePlotColumns(final ChartData data){
        if(data == null){
            throw new IllegalArgumentException("data must not be null!");
        }
        final int tenthPercentile = data.size()/10;
        // The ID column is excluded by reference comparison, and missing values are limited to a
        // tenth of the rows as for numerical columns.
        return data.getAllColumns().stream()
                .filter(ChartDataColumn::isDateTime)
                .filter(c -> c != data.getIDColumn())
                .filter(c -> c.getStatistics().getMissingCount() <= tenthPercentile)
                .map(ChartDataColumn::getName).collect(Collectors.toList());
    }

    /**
     * Returns the best columns that have as many diverse values as possible but not all of them. Additionally, only the
     * most {@code numOfColumns} columns with the most distinct values are returned.
     * An empty list is returned if only columns with more values than data points are present.
     *
     * @param data The data container.
     * @param minDiverseNominalValues The minimum number of diverse nominal values.
     * @param numOfColumns The number of columns to return.
     * @return The names of appropriate columns.
     */
    public List<String> getBestDiverseNominalColumns(final ChartData data, final int minDiverseNominalValues, final int numOfColumns){
        if(data == null){
            throw new IllegalArgumentException("data must not be null!");
        }
        final int mappingSize = data.size();
        // Sorted ascending by distinct count. Columns whose distinct count equals or exceeds the
        // row count are dropped as being all unique.
        final List<String> columns = data.getAllColumns().stream()
                .filter(ChartDataColumn::isNominal)
                .filter(c -> c.getStatistics().getDistinctNominalValueCount() >= minDiverseNominalValues)
                .filter(c -> c.getStatistics().getDistinctNominalValueCount() < mappingSize)
                .sorted(Comparator.comparingInt(c -> c.getStatistics().getDistinctNominalValueCount()))
                .map(ChartDataColumn::getName).collect(Collectors.toList());
        // Keeps the last numOfColumns entries, which have the most distinct values. Example: 5
        // columns with numOfColumns 2 skip 3. If numOfColumns is 0 or less the result is empty,
        // and if it exceeds the list size all columns are kept.
        return columns.stream().skip(Math.max(0, columns.size() - numOfColumns)).collect(Collectors.toList());
    }

    /**
     * Returns the default color codes. Just to reduce boilerplate in styling settings.
     *
     * @return The default colors.
     */
    public List<String> getDefaultColors(){
        // There are ten entries, and their order fixes which color each index gets in
        // getDefaultColor. A new fixed-size list is created on every call.
        return Arrays.asList("#7cb5ec",
                "#90ed7d",
                "#f7a35c",
                "#434348",
                "#8085e9",
                "#f15c80",
                "#e4d354",
                "#2b908f",
                "#f45b5b",
                "#91e8e1");
    }

    /**
     * Returns the default color for the given index or another color (selected cyclically) if the index is out of bounds.
     *
     * @param index The color index. Must be >= 0.
     * @return A hex color string.
     */
    public String getDefaultColor(final int index){
        // Negative indexes are rejected because the modulo below would then yield a negative list
        // index.
        if(index < 0){
            throw new IllegalArgumentException("index must be >= 0!");
        }
        final List<String> defaultColors = getDefaultColors();
        // The index wraps around cyclically, e.g. index 12 gives 12 % 10 = 2, which is "#f7a35c".
        return defaultColors.get(index % defaultColors.size());
    }

    /**
     * Creates an empty chart configuration
     *
     * @return The empty chart configuration.
     */
    public ChartConfiguration createEmptyChartConfiguration(){
        final ChartConfigurationObject cco = new ChartConfigurationObject();
        // Default ids are x1, y1 (from createYAxis(null)), z1 and color1. Plot configurations
        // created by createEmptyPlotConfiguration refer to "y1".
        cco.getXAxisConfiguration().setId("x1");
        cco.setYAxisConfigurations(Collections.singletonList(createYAxis(null)));
        cco.getZAxisConfiguration().setId("z1");
        cco.getColorAxisConfiguration().setId("color1");
        final List<ChartColorStopConfiguration> colorStops = cco.getColorAxisConfiguration().getColorStops();
        // The gradient stops sit at 0, 0.5 and 1 and use the start, middle and end colors.
        colorStops.add(new ChartColorStopConfigurationObject(0d, COLOR_AXIS_DEFAULT_START));
        colorStops.add(new ChartColorStopConfigurationObject(0.5d, COLOR_AXIS_DEFAULT_MIDDLE));
        colorStops.add(new ChartColorStopConfigurationObject(1d, COLOR_AXIS_DEFAULT_END));
        cco.getColorAxisConfiguration().setColorStops(colorStops);
        final List<ChartColorBinConfiguration> colorBins = cco.getColorAxisConfiguration().getColorBins();
        // The two default bins use the gradient's start and end colors.
        colorBins.add(new ChartColorBinConfigurationObject(null, null, 0d, COLOR_AXIS_DEFAULT_START));
        colorBins.add(new ChartColorBinConfigurationObject(null, 0d, null, COLOR_AXIS_DEFAULT_END));
        cco.getColorAxisConfiguration().setColorBins(colorBins);
        return cco;
    }

    /**
     * Creates an empty plot configuration with the given plot type.
     *
     * @return The empty plot configuration.
     * @param  plotType the plot type
     */
    public ChartPlotConfiguration createEmptyPlotConfiguration(final String plotType) {
        final ChartPlotConfigurationObject cso = new ChartPlotConfigurationObject();
        cso.setPlotType(plotType);
        // "y1" matches the id of the single y-axis in an empty chart configuration.
        cso.setYAxisId("y1");
        return cso;
    }

    /**
     * Creates an empty plot line configuration.
     *
     * @return The empty plot line configuration.
     */
    public ChartPlotLineConfiguration createPlotLine(){
        return new ChartPlotLineConfigurationObject();
    }

    /**
     * Creates an empty color bin.
     *
     * @return The empty color bin.
     */
    public ChartColorBinConfiguration createColorBin(){
        return new ChartColorBinConfigurationObject();
    }

    /**
     * Creates a new y-axis configuration with a suitable id based on the specified array:
     * E.g.,when configuration array is {"y1", "y3"} the next id would be "y2".
     *
     * @param chartConfiguration The chart configuration or {@code null} if the y-axis is for the first series.
     * @return The empty y-axis configuration.
     */
    public ChartYAxisConfiguration createYAxis(final ChartConfiguration chartConfiguration){
        final ChartYAxisConfiguration yAxisConfig = new ChartYAxisConfigurationObject();
        int index = 1;
        // Without a configuration the id is always "y1". Otherwise the lowest free index from 1
        // upwards is used, e.g. {"y2"} gives "y1" and {"y1", "y3"} gives "y2".
        if(chartConfiguration != null){
            // the next free index
            index = 0;
            boolean idTaken = true;

            while (idTaken) {
                index++;
                // The lambda below needs an effectively final copy of the loop counter.
                final int newIndex = index;
                idTaken = chartConfiguration.getYAxisConfigurations().stream()
                    .anyMatch(yAxis -> ("y" + newIndex).equals(yAxis.getId()));
            }
        }
        yAxisConfig.setId("y" + index);
        return yAxisConfig;
    }

    /**
     * Returns suitable axis type for the given column. If the column is nominal, category type is returned; date-time
     * for date-time columns and linear otherwise. If the column is {@code null}, no type is returned.
     *
     * @param column The column.
     * @return An optional axis type.
     */
    public Optional<RegularAxisType> getTypeForColumn(final ChartDataColumn column){
        RegularAxisType type = null;
        // A null column yields an empty Optional. Nominal is checked before date-time, so a column
        // that reports both gets CATEGORY.
        if(column != null) {
            if (column.isNominal()) {
                type = RegularAxisType.CATEGORY;
            } else if (column.isDateTime()) {
                type = RegularAxisType.DATETIME;
            } else {
                type = RegularAxisType.LINEAR;
            }
        }
        return Optional.ofNullable(type);
    }

    /**
     * Creates a deep copy of the given JSON object via mechanisms available to Jackson.
     *
     * @param jsonObject The JSON object.
     * @param <T> The object type.
     * @return The deep Copy.
     * @throws IOException When the JSON could not be written or re-read.
     */
    public <T> T createDeepCopy(final T jsonObject) throws IOException {
        if(jsonObject == null){
            throw new IllegalArgumentException("jsonObject must not be null!");
        }
        try{
            //noinspection unchecked
            return AccessController.doPrivileged((PrivilegedExceptionAction<T>) () -> {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(mapper.writeValueAsString(jsonObject), (Class<T>) jsonObject.getClass());
            });
        } catch (PrivilegedActionException e) {
            // Checked IOExceptions and RuntimeExceptions are unwrapped and rethrown as they are.
            // Any other checked exception is wrapped so the method keeps its IOException
            // signature.
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            } else if (e.getException() instanceof RuntimeException) {
                throw (RuntimeException) e.getException();
            } else {
                throw new IOException(e.getException());
            }
        }
    }

    /**
     * Creates a JSON string from the given {@link ChartConfiguration}.
     *
     * @param configuration The data container.
     * @param formatted Whether the configuration should be formatted or not.
     * @return The serialized string.
     * @throws IOException When the data could not be serialized.
     */
    public String createJsonFromConfiguration(final ChartConfiguration configuration, final boolean formatted) throws IOException{
        if(configuration == null){
            throw new IllegalArgumentException("configuration must not be null!");
        }
        try{
            return AccessController.doPrivileged((PrivilegedExceptionAction<String>) () -> {
                ObjectMapper mapper = new ObjectMapper();
                // formatted switches indentation on or off; the content is the same either way.
                mapper.configure(SerializationFeature.INDENT_OUTPUT, formatted);
                return mapper.writeValueAsString(configuration);
            });
        } catch (PrivilegedActionException e) {
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            } else if (e.getException() instanceof RuntimeException) {
                throw (RuntimeException) e.getException();
            } else {
                throw new IOException(e.getException());
            }
        }
    }

    /**
     * Creates a {@link ChartConfiguration} from the given JSON string.
     *
     * @param json The JSON string.
     * @return The deserialized object.
     * @throws IOException When the data could not be deserialized.
     */
    public ChartConfiguration createConfigurationFromJson(final String json) throws IOException {
        try{
            return AccessController.doPrivileged((PrivilegedExceptionAction<ChartConfiguration>) () -> {
                ObjectMapper mapper = new ObjectMapper();
                // The JSON is always read into ChartConfigurationObject, whatever implementation
                // was originally serialized.
                return mapper.readValue(json, ChartConfigurationObject.class);
            });
        } catch (PrivilegedActionException e) {
            if (e.getException() instanceof IOException) {
                throw (IOException) e.getException();
            } else if (e.getException() instanceof RuntimeException) {
                throw (RuntimeException) e.getException();
            } else {
                throw new IOException(e.getException());
            }
        }
    }

}
