/*
 * Turns chart rows into Highcharts series JSON for one plot. initializeBuilder resets all state
 * and checks and picks the color, value, x and group-by columns. The consumer from
 * getDataRowConsumer then fills either per-color lists of (x, y) points or, in aggregation mode, a
 * nested map of aggregators. writePlot first turns any aggregates into points, then writes one
 * series per color value and series key, and finally clears the collected data. The axis and
 * option methods read the same fields to report categories, axis types and descriptions, so they
 * depend on initializeBuilder and on the rows already being consumed.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration.StackingType;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.configuration.common.Stepping;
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
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Base implementation of the {@link HTML5ChartDescriptionPlotBuilder} which may be used for simple series charts.
 */
public class HTML5SeriesChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Loaded by getAdditionalJavaScripts only when the plot type is "streamgraph".
	 */
	private static final String STREAMGRAPH_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/streamgraph.js";

	/**
	 * Largest number of distinct color-group values; initializeBuilder throws a configuration
	 * exception as soon as a column has more.
	 */
	private static final int MAX_DISTINCT_COLOR_GROUP_VALUES = 50;

	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;

	/**
	 * Keyed by color value (the empty string when there is no color column), then by series key (a
	 * column name, or in aggregation mode an aggregation name or ""); each list holds (x, y) pairs
	 * whose x may be null.
	 */
	private Map<String, Map<String, List<Pair<Double, Double>>>> seriesValues;

	/**
	 * Maps a category label to the first numeric value seen for it; writePlot uses it to sort the
	 * categories. Only the aggregation branch fills it.
	 */
	private Map<String, Double> categoryToNumericValueMap;

	/**
	 * Columns plotted as y values, in configured order; with aggregation and a color column it
	 * holds only the first configured column.
	 */
	private List<ChartDataColumn> relevantColumns;

	private ChartDataColumn xColumn;
	private ChartDataColumn colorColumn;

	/**
	 * Counts every consumed row; it serves as a synthetic x when a color column exists and no
	 * numeric x does, and it decides whether the hover script is loaded.
	 */
	private long rowCounter;

	/**
	 * In aggregation mode these are distinct group labels in first-seen order, sorted later. For a
	 * nominal x column without aggregation there is one entry per row, duplicates kept, so a
	 * label's index equals its row index.
	 */
	private List<String> categories;

	private ChartDataColumn groupByColumn;

	/**
	 * Non-null only in aggregation mode; writePlot uses that to decide whether to convert
	 * aggregates into points.
	 */
	private Map<String, // Color Column value
			Map<String, // Category (from groupBy column), or the column name if no groupByColumn is present
					Map<String, NumericalAggregator>>>
			aggregationResultMap;

	/**
	 * Must run before getDataRowConsumer and the write methods, because it replaces every
	 * collection and column reference from an earlier use.
	 */
	@Override
	public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig, ChartData data)
			throws ChartConfigurationException {
		this.seriesValues = new LinkedHashMap<>();
		this.categories = new ArrayList<>();
		this.categoryToNumericValueMap = new HashMap<>();
		this.relevantColumns = new ArrayList<>();
		this.xColumn = null;
		this.colorColumn = null;
		this.rowCounter = 0;

		this.chartConfig = configuration;
		this.plotConfig = plotConfig;

		this.groupByColumn = null;
		this.aggregationResultMap = null;

		// Check for color column first
		String colorColName = plotConfig.getAdditionalColumns().get("color_group");
		// A color column name that is set but not found in the data fails at once, instead of
		// silently drawing without color groups.
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && data.getColumn(colorColName) == null) {
			throw new ChartConfigurationException("column_missing.color_group", colorColName);
		}
		this.colorColumn = data.getColumn(colorColName);
		if (this.colorColumn != null) {
			int size = 0;
			// Nominal columns give their distinct count from statistics; other columns are scanned
			// row by row, and the scan throws as soon as the 51st distinct string appears.
			if (this.colorColumn.isNominal()) {
				if (this.colorColumn.getStatistics().getDistinctNominalValueCount() > MAX_DISTINCT_COLOR_GROUP_VALUES) {
					throw new ChartConfigurationException("column_too_many_values.color_group", colorColName,
							MAX_DISTINCT_COLOR_GROUP_VALUES);
				}
				size = this.colorColumn.getStatistics().getDistinctNominalValueCount();
			} else {
				Set<String> groupCountSet = new HashSet<>();
				for (int i = 0; i < data.size(); i++) {
					groupCountSet.add(data.getRow(i).getValueAsString(colorColumn));

					if (groupCountSet.size() > MAX_DISTINCT_COLOR_GROUP_VALUES) {
						throw new ChartConfigurationException("column_too_many_values.color_group", colorColName,
								MAX_DISTINCT_COLOR_GROUP_VALUES);
					}
				}

				size = groupCountSet.size();
			}


			// Check type specific combined limits
			int totalCount = size * plotConfig.getColumns().size();
			// Limits color groups times configured columns; for example 30 color values and 4
			// columns give 120, which throws. All configured columns are counted here, even when
			// aggregation later keeps only the first.
			if (totalCount > 100) {
				throw new ChartConfigurationException("column_too_many_values.color_group_combined", totalCount, 100);
			}
		}

		ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();

		// Get the columns
		for (String colName : this.plotConfig.getColumns()) {
			this.relevantColumns.add(data.getColumn(colName));

			// With aggregation and a color column only the first column is used
			if (aggregationConfig.isEnabled()) {
				if (colorColumn != null) {
					break;
				}
			}
		}

		// Check for xAxis column (no use of the x axis column in aggregated charts)
		if (!aggregationConfig.isEnabled() && ChartConfigUtilities.INSTANCE.isXAxisColumnSet(chartConfig)) {
			this.xColumn = data.getColumn(chartConfig.getXAxisConfiguration().getColumn());
		}

		if (aggregationConfig.isEnabled()) {
			List<String> groupByColumns = aggregationConfig.getGroupByColumns();

			// Only the first group-by column is used; any others are dropped.
			if (groupByColumns.size() > 1) {
				groupByColumns = groupByColumns.subList(0, 1);
			}

			// Throws if the group-by column is missing; otherwise it becomes the aggregation
			// category source.
			for (String group : groupByColumns) {
				if (data.getColumn(group) == null) {
					throw new ChartConfigurationException("aggregation.group_not_found", group);
				}
				groupByColumn = data.getColumn(group);
			}

			this.aggregationResultMap = new LinkedHashMap<>();
		}
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		// The lambda reads and changes the builder's fields, so it must be fed one row at a time,
		// in the order the rows should appear.
		return (row -> {
			// With no color column, every row falls into the single "" color bucket.
			String colorValue = "";
			if (colorColumn != null) {
				colorValue = row.getValueAsString(this.colorColumn);
			}

			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				for (ChartDataColumn regCol : relevantColumns) {
					// Skips a missing value when the group-by column is also a plotted column.
					if (groupByColumn == regCol && Double.isNaN(row.getValue(regCol))) {
						continue;
					}

					// The category label is the group-by value, or the plotted column's name when
					// there is no group-by column.
					String groupByVal;
					if (groupByColumn != null) {
						groupByVal = row.getValueAsString(groupByColumn);
						categoryToNumericValueMap.putIfAbsent(groupByVal, row.getValue(groupByColumn));
					} else {
						groupByVal = regCol.getName();
						categoryToNumericValueMap.putIfAbsent(groupByVal, 0d);
					}

					// The linear check on the list keeps each label once, in first-seen order.
					if (!categories.contains(groupByVal)) {
						categories.add(groupByVal);
					}

					Map<String, // Category (from groupBy column), or the column name if no groupByColumn is present
							Map<String, NumericalAggregator>>
							currentColorGroup = aggregationResultMap.computeIfAbsent(colorValue,
									s -> new LinkedHashMap<>());
					Map<String, NumericalAggregator> aggregatorMap =
							currentColorGroup.computeIfAbsent(groupByVal, s -> new LinkedHashMap<>());

					// One aggregator is created lazily per color, category and column, and each
					// raw value of the row is fed to it.
					aggregatorMap.computeIfAbsent(regCol.getName(),
							s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
									plotConfig.getAggregationConfiguration().getAggregationFunction(),
									plotConfig.getAggregationConfiguration().getAggregationParameter())).countDirectly(row.getValue(regCol));
				}
			} else {
				// x stays null for a nominal x column without color, and when there is neither an
				// x column nor a color column; such points are later written as bare y values.
				Double x = null;

				// Get the x value
				if (this.xColumn != null) {
					if (this.colorColumn != null) {
						// For a nominal x with color, x is the row counter, which matches the
						// index of the label added on the same row.
						if (this.xColumn.isNominal()) {
							categories.add(row.getValueAsString(this.xColumn));
							x = (double) rowCounter;
						} else {
							x = row.getValue(this.xColumn);
						}
					} else {
						if (this.xColumn.isNominal()) {
							categories.add(row.getValueAsString(this.xColumn));
						} else {
							x = row.getValue(this.xColumn);
						}
					}
				} else {
					if (this.colorColumn != null) {
						x = (double) rowCounter;
					}

				}

				// Every plotted column gets one pair per row, all sharing the same x.
				for (ChartDataColumn regCol : this.relevantColumns) {
					Double y = row.getValue(regCol);

					// Lookup the currently added series of points
					seriesValues.computeIfAbsent(colorValue, s -> new LinkedHashMap<>())
							.computeIfAbsent(regCol.getName(), s -> new ArrayList<>()).add(new Pair<>(x, y));
				}
			}

			rowCounter++;
		});
	}

	/**
	 * Writes fields straight into the current JSON object; between series it closes that object
	 * and opens a new one, so the caller must open the first object and close the last. The
	 * collected data is cleared at the end, so a second call without new rows writes nothing.
	 */
	@Override
	public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor)
			throws ChartGenerationException {
		// Write each series of data points

		try {
			if (aggregationResultMap != null) {
				// Sort categories
				if (this.groupByColumn != null) {
					// Categories sorted by their numeric value
					categories.sort(Comparator.comparingDouble(s -> {
						Double numericValue = categoryToNumericValueMap.get(s);
						return numericValue != null ? numericValue : 0d;
					}));
				}

				for (Map.Entry<String, // Current color value
						Map<String, // Category (from groupBy column), or the column name if no
								// groupByColumn is present
								Map<String, NumericalAggregator>>>
						rootEntry : aggregationResultMap.entrySet()) {
					for (Map.Entry<String, Map<String, NumericalAggregator>> entry : rootEntry.getValue().entrySet()) {
						for (Map.Entry<String, NumericalAggregator> innerEntry : entry.getValue().entrySet()) {
							double aggregationValue = innerEntry.getValue().getAggregationValue();

							// Don't add NaN values
							if (!Double.isNaN(aggregationValue)) {
								Double firstVal = null;
								if (categories.contains(entry.getKey())) {
									// x is the category's index after sorting; for categories [A,
									// B, C], entry B gives 1.0.
									firstVal = (double) categories.indexOf(entry.getKey());
								}

								Pair<Double, Double> pair = new Pair<>(firstVal, aggregationValue);
								ChartPlotAggregationConfiguration chartPlotAggregationConfiguration =
										plotConfig.getAggregationConfiguration();
								// Only use the specific aggregation series name if we don't have color groups at play
								seriesValues
										.computeIfAbsent(rootEntry.getKey(), s -> new LinkedHashMap<>())
										.computeIfAbsent(
												colorColumn != null ? "" : HTML5ChartGenerationUtilities.INSTANCE
														.createAggregationSeriesName(chartPlotAggregationConfiguration.getAggregationFunction(),
																chartPlotAggregationConfiguration.getAggregationParameter(),
																innerEntry.getKey()),
												s -> new ArrayList<>())
										.add(pair);
							}
						}
					}
				}
			}

			// Series with in the color value map
			int counter = 0;
			for (Map.Entry<String, // Current color value
					Map<String, List<Pair<Double, Double>>>> rootEntry : seriesValues.entrySet()) {

				String colorValue = rootEntry.getKey();

				// Series name
				for (Map.Entry<String, List<Pair<Double, Double>>> series : rootEntry.getValue().entrySet()) {
					// For color column "Region", value "East", key "Sales" and two plotted columns
					// the name is "Region: East (Sales)"; with one column it is "Region: East";
					// without a color column it is just the series key.
					String keyPrefix = colorColumn != null ? colorColumn.getName() + ": " : "";
					String seriesKey = series.getKey();
					boolean addSeriesKey = !seriesKey.isEmpty() && this.relevantColumns.size() > 1;

					StringBuilder seriesNameBuilder = new StringBuilder();
					seriesNameBuilder.append(keyPrefix);

					if (!colorValue.trim().isEmpty()) {
						seriesNameBuilder.append(colorValue);
						if (addSeriesKey) {
							seriesNameBuilder.append(" (");
						}
					}

					if (addSeriesKey || keyPrefix.isEmpty()) {
						seriesNameBuilder.append(seriesKey);
						if (!colorValue.trim().isEmpty()) {
							seriesNameBuilder.append(")");
						}
					}

					String key = seriesNameBuilder.toString();

					// The first series uses the object the caller already opened.
					if (counter > 0) {
						accumulator.writeEndObject();
						accumulator.writeStartObject();
					}
					accumulator.writeFieldName("name");
					// The series name is written through a helper that caps it at 50 characters.
					HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, key, 50);

					// Series type
					accumulator.writeFieldName("type");
					accumulator.writeString(getHighChartsType());

					// Series style
					HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
							plotConfig.getStyleConfiguration(), plotConfig, plotIndex, counter);

					HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

					// Series step
					Stepping step = getStep();
					if (step != Stepping.NONE) {
						accumulator.writeFieldName("step");
						accumulator.writeString(step.name().toLowerCase());
					}

					accumulator.writeFieldName("data");
					accumulator.writeStartArray();

					int i = 0;
					List<Pair<Double, Double>> valueList = series.getValue();

					// Sort values
					if ((xColumn != null && !xColumn.isNominal())
							|| (groupByColumn != null && groupByColumn.isNumerical())) {
						valueList.sort(Comparator.comparing(Pair::getFirst));
					}

					for (Pair<Double, Double> val : valueList) {
						// With a numeric x column, points whose x is NaN are skipped.
						if (xColumn != null && !xColumn.isNominal()) {
							if (Double.isNaN(val.getFirst())) {
								continue;
							}

							accumulator.writeStartArray();

							// Write the x coordinate for non nominal columns
							HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getFirst());

							// Write the y value, if it is a valid value
							HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getSecond());

							accumulator.writeEndArray();
						} else {
							// With color or aggregation, x is a row or category index, so [x, y]
							// pairs are written; otherwise bare y values are placed by position.
							if (colorColumn != null || plotConfig.getAggregationConfiguration().isEnabled()) {

								accumulator.writeStartArray();
								HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getFirst());
								HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getSecond());
								accumulator.writeEndArray();
							} else {
								// For nominal series only write the y value
								HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getSecond());

							}
						}

						// Check if current progress should be published to the monitor
						checkProgressMonitor(progressMonitor, i++, 1, relevantColumns.size());
					}

					accumulator.writeEndArray();

					// Handle stacking
					StackingType stackType = plotConfig.getStackingType();
					// A null stacking type is treated as NONE and writes nothing.
					switch (stackType != null ? stackType : StackingType.NONE) {
						case STACK_VALUES:
							accumulator.writeFieldName("stacking");
							accumulator.writeString("normal");
							break;
						case STACK_PERCENT:
							accumulator.writeFieldName("stacking");
							accumulator.writeString("percent");
							break;
						default:
							break;

					}

					// Radial workaround
					if (chartConfig.getGeneralConfiguration().isPolar()) {
						accumulator.writeFieldName("groupPadding");
						accumulator.writeNumber(0);

						accumulator.writeFieldName("pointPlacement");
						accumulator.writeString("on");
					}
					counter++;
				}
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		} finally {
			// Runs even when writing fails, so collected data never carries over to a later call.
			if (aggregationResultMap != null) {
				aggregationResultMap.clear();
				categoryToNumericValueMap.clear();
			}
			seriesValues.clear();
		}
	}

	@Override
	public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// Options are keyed by the Highcharts type, the same string used for each series'
			// type.
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();

			accumulator.writeFieldName("turboThreshold");
			// Highcharts treats a turbo threshold of 0 as disabled.
			accumulator.writeNumber(0);

			writeCustomTooltip(accumulator);

			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					plotConfig.getTypeSpecificConfiguration());

			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writeXAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// Aggregation always needs categories: group labels, a single localized label when
			// there is neither a group-by nor a color column, or the column-name categories when
			// there is a color column.
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				if (this.groupByColumn != null) {
					HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, this.categories);
				} else {
					// Generate aggregation name for sub series
					if (colorColumn == null) {
						HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig,
								Arrays.asList(I18N.getGUILabel("persistent_charts.chart.aggregation.label")));
					} else {
						HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig,
								this.categories);
					}
				}
			} else {

				// Write the modified categories for the x axis of this plot if necessary
				if (this.xColumn != null && this.xColumn.isNominal()) {
					HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, this.categories);
				}
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.modification.x_axis", e, plotConfig.getPlotType());
		}
	}

	@Override
	public RegularAxisType getXAxisType() {
		// Aggregated plots are always categorical; otherwise the x column's type decides, with
		// LINEAR_AUTO when none applies, such as when there is no x column.
		if (plotConfig.getAggregationConfiguration().isEnabled()) {
			return RegularAxisType.CATEGORY;
		}
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(xColumn).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.LINEAR;
	}

	@Override
	public String getXAxisDescription() {
		if (plotConfig.getAggregationConfiguration().isEnabled()) {
			return this.groupByColumn != null ? this.groupByColumn.getName() : HTML5ChartGenerationUtilities.INSTANCE
					.getI18nForAggregation(plotConfig.getAggregationConfiguration().getAggregationFunction(),
							plotConfig.getAggregationConfiguration().getAggregationParameter(), false);
		}

		return xColumn != null ? xColumn.getName() : null;
	}

	@Override
	public String getYAxisDescription() {
		if (plotConfig.getAggregationConfiguration().isEnabled()) {
			ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
			// Joins one aggregation series name per plotted column with ", ".
			return this.relevantColumns.stream()
					.map(col -> HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(
							aggregationConfig.getAggregationFunction(), aggregationConfig.getAggregationParameter(),
							col.getName())).collect(Collectors.joining(", "));
		} else {
			return HTML5ChartGenerationUtilities.INSTANCE.getAxisDescriptionForColumns(this.relevantColumns);
		}
	}

	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		List<HTML5AdditionalScripts> scripts = new ArrayList<>();
		// rowCounter is only set by the consumer, so this must be called after the rows have been
		// consumed; at 5000 rows or more the hover script is left out.
		if (rowCounter < 5000) {
			scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE
					.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
		}

		if ("streamgraph".equals(getHighChartsType())) {
			scripts.add(
					new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(STREAMGRAPH_JS_RESOURCE)));
		}

		return scripts;
	}

	@Override
	protected String getHighChartsType() {
		// The configured plot type is passed to Highcharts unchanged as the series type.
		return plotConfig.getPlotType();
	}

	/**
	 * Defaults to no stepping.
	 */
	protected Stepping getStep() {
		return Stepping.NONE;
	}

	/**
	 * Builds a point format with placeholders that Highcharts fills: a colored dot, the series
	 * name and a bold y value, for example "East: 12", plus " (33.3%)" with percent stacking.
	 */
	private void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();

		StringBuilder builder = new StringBuilder();

		builder.append("<span style=\"color:{point.color}\">\u25CF</span> ").append("{series.name}: ").append("<b>")
				.append("{point.y}").append("</b>");

		if (plotConfig.getStackingType() == StackingType.STACK_PERCENT) {
			builder.append(" ({point.percentage:.1f}%)");
		}

		builder.append("<br/>");

		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(builder.toString());

		accumulator.writeEndObject();
	}
}
