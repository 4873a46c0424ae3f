/*
 * Builds the data and options for a treemap chart from chart rows. Call initializeBuilder first to
 * check the configured columns and clear all state. Then feed every row through the row consumer,
 * and call writePlot afterwards. Without aggregation, each row becomes one node, bucketed by its
 * group value. With aggregation, rows are reduced per combination of up to two group-by columns,
 * and writePlot turns each combination into one node. The shared treemapValues map is what
 * writeData finally emits as Highcharts series JSON.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartCreationAbortedException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.TreemapValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;

import java.io.IOException;
import java.util.ArrayList;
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
 * Treemap Plot Builder.
 */
public class HTML5TreemapChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Both scripts are loaded from the classpath and returned by getAdditionalJavaScripts.
	 */
	private static final String TREEMAP_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/treemap.js";
	private static final String HEATMAP_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/heatmap.js";

	/**
	 * Caps the distinct values of each group-by column. The same number is also written as the
	 * series boostThreshold.
	 */
	private static final int MAX_DISTINCT_ITEMS = 2000;

	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;

	/**
	 * Maps a series key (a group value, or the value column's name) to its nodes. LinkedHashMap
	 * keeps first-seen order until writeData sorts the entries.
	 */
	private Map<String, List<TreemapValues>> treemapValues;
	private ChartDataColumn yColumn;
	private ChartDataColumn groupColumn;
	private ChartDataColumn nameColumn;
	private ChartDataColumn colorColumn;
	private List<ChartDataColumn> groupByColumns;
	/**
	 * Maps each aggregation key to aggregators keyed by column name, for the value column and the
	 * optional color column. It is non-null only when aggregation is enabled, and the consumer and
	 * writePlot switch on that.
	 */
	private Map<String, Map<String, NumericalAggregator>> aggregationResultMap;
	/**
	 * Keeps the separate group-by values for each joined key, so writePlot can pair them with
	 * columns by position.
	 */
	private Map<String, List<String>> groupByValuesMap;

	/**
	 * Clears every field, so a reused builder starts from empty state. It then resolves the name,
	 * group and color columns from the additional columns map and fails with a
	 * ChartConfigurationException on a missing column or a misconfigured one.
	 */
	@Override
	public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig,
								  final ChartData data) throws ChartConfigurationException {
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;
		treemapValues = new LinkedHashMap<>();
		yColumn = null;
		groupColumn = null;
		nameColumn = null;
		colorColumn = null;
		groupByColumns = null;
		aggregationResultMap = null;
		groupByValuesMap = null;

		// Under aggregation, the name and group columns must also be group-by columns. Otherwise
		// they would have no single value per aggregated node.
		ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
		String nameColName = plotConfig.getAdditionalColumns().get("treemap_name");
		if (ChartConfigUtilities.INSTANCE.isValueSet(nameColName)) {
			if (data.getColumn(nameColName) == null) {
				throw new ChartConfigurationException("column_missing.treemap.name", nameColName);
			}
			if (aggregationConfig.isEnabled() && !aggregationConfig.getGroupByColumns().contains(nameColName)) {
				throw new ChartConfigurationException("column_missing_aggregation.treemap.name", nameColName);
			}
		}
		String groupColName = plotConfig.getAdditionalColumns().get("treemap_group");
		if (ChartConfigUtilities.INSTANCE.isValueSet(groupColName)) {
			if (data.getColumn(groupColName) == null) {
				throw new ChartConfigurationException("column_missing.group", groupColName);
			}
			if (aggregationConfig.isEnabled() && !aggregationConfig.getGroupByColumns().contains(groupColName)) {
				throw new ChartConfigurationException("column_missing_aggregation.group", groupColName);
			}
		}
		String colorColName = plotConfig.getAdditionalColumns().get("treemap_color");
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
			// The color column must be numerical, because its values are written as numeric
			// colorValue entries.
			colorColumn = data.getColumn(colorColName);
			if (data.getColumn(colorColName) == null) {
				throw new ChartConfigurationException("column_missing.color", colorColName);
			}
			if (!colorColumn.isNumerical()) {
				throw new ChartConfigurationException("column_wrong_type.treemap.color", colorColName);
			}
		}
		// The first configured column supplies the node sizes.
		yColumn = data.getColumn(plotConfig.getColumns().get(0));
		nameColumn = data.getColumn(nameColName);
		groupColumn = data.getColumn(groupColName);

		// The result maps are created only here, so leaving them null is what marks non-aggregated
		// mode for the rest of the class.
		if (aggregationConfig.isEnabled()) {
			groupByColumns = new ArrayList<>(2);
			List<String> groupByCols = aggregationConfig.getGroupByColumns();
			// Only the first two group-by columns are used. This matches the at most two treemap
			// levels written in writePlot.
			if (groupByCols.size() > 2) {
				groupByCols = groupByCols.subList(0, 2);
			}
			for (String group : groupByCols) {
				ChartDataColumn groupByCol = data.getColumn(group);
				if (groupByCol == null) {
					throw new ChartConfigurationException("aggregation.group_not_found", group);
				}
				groupByColumns.add(groupByCol);

				// For nominal columns, the column statistics reject too many values before any row
				// is scanned.
				if (groupByCol.isNominal() && groupByCol.getStatistics().getDistinctNominalValueCount() > MAX_DISTINCT_ITEMS) {
					throw new ChartConfigurationException("plot.aggregation.column_too_many_values", plotConfig.getPlotType(),
							group, MAX_DISTINCT_ITEMS);
				}

				// check there are not too many aggregation combinations
				Set<String> groupCountSet = new HashSet<>();
				// Every column is also scanned row by row on its string values. The exception is
				// thrown as soon as the count reaches MAX_DISTINCT_ITEMS + 1, so numeric columns
				// with many values are rejected as well.
				for (int i = 0; i < data.size(); i++) {
					groupCountSet.add(data.getRow(i).getValueAsString(groupByCol));
					if (groupCountSet.size() > MAX_DISTINCT_ITEMS) {
						throw new ChartConfigurationException("plot.aggregation.column_too_many_values", plotConfig.getPlotType(),
								group, MAX_DISTINCT_ITEMS);
					}
				}
			}
			aggregationResultMap = new LinkedHashMap<>();
			groupByValuesMap = new LinkedHashMap<>();
		}
	}

	/**
	 * Each row is either folded into per-key aggregators or stored as its own TreemapValues node.
	 * Which one depends on whether initializeBuilder enabled aggregation.
	 */
	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			if (aggregationResultMap != null) {
				String groupByVal;
				if (!groupByColumns.isEmpty()) {
					// The key joins the group-by values with "|", for example "A|x". The values
					// themselves are kept per key, and writePlot maps them back to columns by
					// position, so the order of groupByColumns must stay stable.
					List<String> groupByValues = groupByColumns.stream().map(row::getValueAsString).collect(Collectors.toList());
					groupByVal = String.join("|", groupByValues);
					groupByValuesMap.putIfAbsent(groupByVal, groupByValues);
				} else {
					// With no group-by columns, all rows share one key, the aggregation series
					// name, and so reduce to a single node.
					groupByVal = HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig.getAggregationConfiguration()
							.getAggregationFunction(), plotConfig.getAggregationConfiguration().getAggregationParameter(), yColumn.getName());
				}
				// Aggregators are created lazily with the configured function and parameter: one
				// for the value column and one for the color column, per key.
				Map<String, NumericalAggregator> aggregatorMap = aggregationResultMap.computeIfAbsent(groupByVal, s -> new LinkedHashMap<>());
				aggregatorMap.computeIfAbsent(yColumn.getName(), s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
						plotConfig.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration().getAggregationParameter()))
						.countDirectly(row.getValue(yColumn));
				if (colorColumn != null) {
					aggregatorMap.computeIfAbsent(colorColumn.getName(), s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
							plotConfig.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration().getAggregationParameter()))
							.countDirectly(row.getValue(colorColumn));
				}
				return;
			} else {
				// Without aggregation, rows are bucketed by their group value, for example "A" and
				// "B". Without a group column, all rows land under the value column's name.
				TreemapValues value = new TreemapValues();
				List<TreemapValues> list;
				if (groupColumn != null) {
					list = treemapValues.computeIfAbsent(row.getValueAsString(groupColumn),
							k -> new ArrayList<>());
				} else {
					list = treemapValues.computeIfAbsent(yColumn.getName(),
							k -> new ArrayList<>());
				}

				if (nameColumn != null) {
					value.setName(row.getValueAsString(nameColumn));
				}
				value.setValue(row.getValue(yColumn));
				if (colorColumn != null) {
					value.setColorValue(row.getValue(colorColumn));
				}
				list.add(value);
			}
		};
	}

	/**
	 * Aggregated results are first converted into treemapValues nodes. Then the series type,
	 * style, level settings, hover state and data array are written in that order.
	 */
	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor)
			throws ChartGenerationException {
		try {
			boolean hasGroups = groupColumn != null;
			boolean hasColors = colorColumn != null;
			if (aggregationResultMap != null) {
				for (Map.Entry<String, Map<String, NumericalAggregator>> rootEntry : aggregationResultMap.entrySet()) {
					String combinedAttValues = rootEntry.getKey();
					List<String> splittedValues = groupByValuesMap.get(combinedAttValues);
					// For group-by columns [group, name] and key "A|x", this map becomes {group:
					// "A", name: "x"}. The node then gets parent bucket "A" and name "x".
					Map<String, String> stringMap = new HashMap<>();
					int i = 0;
					// The index advances for every stored value, so each value is paired with the
					// group-by column at the same position.
					if (groupColumn != null) {
						for (String groupByVal : splittedValues) {
							stringMap.put(groupByColumns.get(i++).getName(), groupByVal);
						}
					} else if (nameColumn != null){
						stringMap.put(nameColumn.getName(), combinedAttValues);
					}
					TreemapValues value = new TreemapValues();
					List<TreemapValues> list ;
					if (hasGroups) {
						list = treemapValues.computeIfAbsent(stringMap.get(groupColumn.getName()),
								s -> new ArrayList<>());
					} else {
						list = treemapValues.computeIfAbsent(stringMap.get(yColumn.getName()),
								s -> new ArrayList<>());
					}
					// Without a name column, the node is labeled with the whole joined key, such
					// as "A|x".
					if (nameColumn != null) {
						value.setName(stringMap.get(nameColumn.getName()));
					} else {
						value.setName(rootEntry.getKey());
					}
					// The node size and color are the final values of the aggregators collected
					// for this key.
					value.setValue(rootEntry.getValue().get(yColumn.getName()).getAggregationValue());
					if (colorColumn != null) {
						value.setColorValue(rootEntry.getValue().get(colorColumn.getName()).getAggregationValue());
					}
					list.add(value);
				}
			}
			// The type comes from the plot configuration, the same string used as the plotOptions
			// key in writePlotOptions.
			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());

			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
					plotConfig.getStyleConfiguration(), plotConfig, plotIndex, 0);

			accumulator.writeFieldName("alternateStartingDirection");
			accumulator.writeBoolean(true);

			accumulator.writeFieldName("boostThreshold");
			accumulator.writeNumber(MAX_DISTINCT_ITEMS);

			accumulator.writeFieldName("levels");
			accumulator.writeStartArray();
			// Grouped charts get two level objects: level 1 for group parents, with top labels at
			// font size 16, and level 2 for leaves, with bottom labels at font size 11. Ungrouped
			// charts get only level 1.
			for (int counter = 1; counter <= (hasGroups ?  2 : 1); counter++) {
				accumulator.writeStartObject();
				accumulator.writeFieldName("level");
				accumulator.writeNumber(counter);
				accumulator.writeFieldName("borderWidth");
				accumulator.writeNumber(2);
				accumulator.writeFieldName("layoutAlgorithm");
				accumulator.writeString("sliceAndDice");
				accumulator.writeFieldName("dataLabels");
				accumulator.writeStartObject();
				accumulator.writeFieldName("enabled");
				accumulator.writeBoolean(true);
				if (hasGroups) {
					accumulator.writeFieldName("align");
					accumulator.writeString("left");
					accumulator.writeFieldName("verticalAlign");
					accumulator.writeString(counter == 1 ? "top" : "bottom");
				}
				accumulator.writeFieldName("style");
				accumulator.writeStartObject();
				if (hasGroups) {
					accumulator.writeFieldName("fontSize");
					accumulator.writeNumber(counter == 1 ? 16 : 11);
				}
				accumulator.writeFieldName("textOutline");
				accumulator.writeString("none");
				accumulator.writeEndObject();
				accumulator.writeEndObject();
				accumulator.writeEndObject();
			}
			accumulator.writeEndArray();

			accumulator.writeFieldName("states");
			accumulator.writeStartObject();
			accumulator.writeFieldName("hover");
			accumulator.writeStartObject();
			accumulator.writeFieldName("borderColor");
			accumulator.writeString("#FFFFFF");
			accumulator.writeEndObject();
			accumulator.writeEndObject();

			// The points are written by writeData. Any IOException from writing is wrapped in a
			// ChartGenerationException carrying the plot type.
			accumulator.writeFieldName("data");
			accumulator.writeStartArray();
			writeData(accumulator, plotIndex, progressMonitor, hasGroups, hasColors);
			accumulator.writeEndArray();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	/**
	 * Writes the type-specific configuration options under the treemap type key.
	 */
	@Override
	public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	/**
	 * A treemap has no numeric axes, so both axes are reported as categories without descriptions.
	 */
	@Override
	public RegularAxisType getXAxisType() {
		return RegularAxisType.CATEGORY;
	}

	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.CATEGORY;
	}

	@Override
	public String getXAxisDescription() {
		return null;
	}

	@Override
	public String getYAxisDescription() {
		return null;
	}

	/**
	 * A new list is built on each call, with both module scripts loaded from resources.
	 */
	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		List<HTML5AdditionalScripts> list = new ArrayList<>(2);
		list.add(
				new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(TREEMAP_JS_RESOURCE)));
		list.add(
				new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(HEATMAP_JS_RESOURCE)));
		return list;
	}

	@Override
	@SuppressWarnings("squid:UnusedPrivateMethod")
	protected String getHighChartsType() {
		return plotConfig.getPlotType();
	}

	/**
	 * Series are written largest first. A grouped series first emits a parent object whose id
	 * equals its key, and then its leaves point to that key through "parent". The nodes inside
	 * each series are also sorted by descending value.
	 */
	private void writeData(final JsonGenerator accumulator, int plotIndex, final ChartProgressMonitor progressMonitor,
						   boolean hasGroups, boolean hasColors) throws IOException, ChartCreationAbortedException {
		int i = 0;
		Set<Map.Entry<String, List<TreemapValues>>> entries = treemapValues.entrySet();
		List<Map.Entry<String, List<TreemapValues>>> entriesList = new ArrayList<>(entries);
		// The sort key is the sum of a series' node values. For example, a bucket with sums 5 and
		// 9 is written after one with sum 9 alone.
		Comparator<Map.Entry<String, List<TreemapValues>>> c = Comparator.comparingDouble(value -> value.getValue().stream().mapToDouble(TreemapValues::getValue).sum());
		c = c.reversed();
		entriesList.sort(c);
		for (Map.Entry<String, List<TreemapValues>> series : entriesList) {
			if (hasGroups) {
				accumulator.writeStartObject();
				accumulator.writeFieldName("id");
				accumulator.writeString(series.getKey());
				accumulator.writeFieldName("name");
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, series.getKey(), 30);
				// Without a color column, each group parent takes the next palette color by index
				// i, which counts parents only.
				if (!hasColors) {
					HTML5ChartGenerationUtilities.INSTANCE.writeColor(accumulator, plotConfig.getStyleConfiguration(),
							plotIndex, i++);
				}
				accumulator.writeEndObject();
			}
			int j = 0;
			List<TreemapValues> valueList = series.getValue();
			valueList.sort(Comparator.comparingDouble(TreemapValues::getValue).reversed());
			for (TreemapValues value : valueList) {
				// NaN values are skipped entirely. They do not advance j, so the palette and
				// progress indexes count only written points.
				if (Double.isNaN(value.getValue())) {
					continue;
				}
				accumulator.writeStartObject();
				// Names are written only when a node can have one: from the name column, or the
				// label set in the aggregated branch.
				if (aggregationResultMap != null || nameColumn != null) {
					accumulator.writeFieldName("name");
					HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, value.getName(), 30);
				}

				if (hasGroups) {
					accumulator.writeFieldName("parent");
					accumulator.writeString(series.getKey());
				}
				accumulator.writeFieldName("value");
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getValue());
				// When a color column exists, colorValue is written only when it is a number.
				// Otherwise, ungrouped leaves get a palette color by their position j.
				if (hasColors) {
					if (!Double.isNaN(value.getColorValue())) {
						accumulator.writeFieldName("colorValue");
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getColorValue());
					}
				} else {
					if (!hasGroups) {
						HTML5ChartGenerationUtilities.INSTANCE.writeColor(accumulator, plotConfig.getStyleConfiguration(),
								plotIndex, j);
					}
				}
				accumulator.writeEndObject();
				// Progress is checked after every written point, with the per-series index j.
				checkProgressMonitor(progressMonitor, j++, 1, 1);
			}
		}
	}

}
