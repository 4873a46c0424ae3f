/*
 * Turns chart data rows into a Highcharts heatmap series, either as one cell per row and plot
 * column or as one cell per aggregated group. initializeBuilder resets the shared state and checks
 * up to two group-by columns. The row consumer then fills the category lists and either raw cell
 * values or per-cell aggregators. writePlot sorts the categories, turns aggregators into cells,
 * writes every grid cell including empty ones, and clears the per-plot maps. The axis, tooltip and
 * color-axis writers read the category lists and the color minimum and maximum left behind, so
 * their output depends on the consumer and, for sorted categories and the aggregated color range,
 * on writePlot having run.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotAggregationConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.HeatmapValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * Plot builder for creating a heatmap plot.
 */
public class HTML5HeatmapChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Heatmap module script loaded by getAdditionalJavaScripts; the heatmap series type needs this
	 * Highcharts module in the page.
	 */
	private static final String HEATMAP_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/heatmap.js";

	/**
	 * Border of plot items is only displayed up to this number of categories or columns.
	 */
	private static final int MAX_SIZE_HALF_BORDER = 50;
	/**
	 * Full border width of plot items is only used up to this number of categories or columns.
	 */
	private static final int MAX_SIZE_FULL_BORDER = 30;
	/**
	 * Maximum aggregation groups allowed for the first group
	 */
	private static final int MAX_DISTINCT_ITEMS_FIRST_GROUP = 2000;
	/**
	 * Maximum aggregation groups allowed for the second group
	 */
	private static final int MAX_DISTINCT_ITEMS_SECOND_GROUP = 500;

	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;

	/**
	 * Cell values keyed by x category: the plot column name, or the second group value under
	 * double grouping. Insertion order is kept, and the number of keys sets the grid width in
	 * writePlot.
	 */
	private Map<String, List<HeatmapValues>> heatmapValues;

	/**
	 * Holds the first seen numeric value for each categorical value of y
	 */
	private Map<String, Double> categoryToNumericValueMapY;
	/**
	 * Holds the first seen numeric value for each categorical value of x
	 */
	private Map<String, Double> categoryToNumericValueMapX;

	private ChartDataColumn yColumn;
	private List<ChartDataColumn> plotColumns;

	/**
	 * Y and x labels in first-seen order. Without aggregation categoriesY gets one entry per row,
	 * duplicates included, so a row's index and its category index match.
	 */
	private List<String> categoriesY;
	private List<String> categoriesX;

	/**
	 * Counts consumed rows. Without aggregation it is the y index of each row's cells, and the y
	 * label when no y column is set.
	 */
	private int rowCounter;

	private ChartDataColumn groupByColumnFirst;
	private ChartDataColumn groupByColumnSecond;

	/**
	 * With one group column only singleGrouping is true, and with two only doubleGrouping is true.
	 * Both stay false when aggregation is off or names no group column.
	 */
	private boolean singleGrouping;
	private boolean doubleGrouping;

	/**
	 * Maps for aggregated values y-category to x-category to series aggregation
	 */
	private Map<String, Map<String, NumericalAggregator>> aggregationResultMap;

	/**
	 * Smallest and largest cell value for the color axis. Raw values are counted in the consumer;
	 * aggregated and default values are counted in writePlot.
	 */
	private NumericalAggregator colorMin;
	private NumericalAggregator colorMax;

	@Override
	public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig,
								  ChartData data) throws ChartConfigurationException {
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;
		this.heatmapValues = new LinkedHashMap<>();
		this.categoryToNumericValueMapY = new HashMap<>();
		this.categoryToNumericValueMapX = new HashMap<>();
		this.plotColumns = new ArrayList<>();
		this.categoriesY = new ArrayList<>();
		this.categoriesX = new ArrayList<>();
		this.rowCounter = 0;
		this.yColumn = null;
		this.aggregationResultMap = null;

		this.colorMin = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null);
		this.colorMax = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null);

		// When yColumn ends up null, rows are labelled by their counter instead.
		String yAxisColName = plotConfig.getAdditionalColumns().get("y_axis_column");
		List<ChartDataColumn> listPlotColumns = new ArrayList<>();
		for (String plotColumnName : plotConfig.getColumns()) {
			listPlotColumns.add(data.getColumn(plotColumnName));
		}
		this.yColumn = data.getColumn(yAxisColName);

		this.singleGrouping = false;
		this.doubleGrouping = false;

		ChartPlotAggregationConfiguration aggregationConfig = this.plotConfig.getAggregationConfiguration();
		if (aggregationConfig.isEnabled()) {
			// trim group list to maximum of two entries
			List<String> groupByCols = aggregationConfig.getGroupByColumns();
			// Any group columns beyond the second are ignored; the first becomes the y axis and
			// the second the x axis.
			if (groupByCols.size() > 2) {
				groupByCols = groupByCols.subList(0, 2);
			}
			// determine columns used for grouping
			int groupIndex = 0;
			for (String group : groupByCols) {
				int maxCount = groupIndex == 0 ? MAX_DISTINCT_ITEMS_FIRST_GROUP : MAX_DISTINCT_ITEMS_SECOND_GROUP;
				ChartDataColumn groupByCol = data.getColumn(group);
				if (groupByCol == null) {
					throw new ChartConfigurationException("aggregation.group_not_found", group);
				}
				if (groupIndex == 0) {
					this.groupByColumnFirst = groupByCol;
				} else {
					this.groupByColumnSecond = groupByCol;
				}

				// For nominal columns the statistics give a quick rejection before the full scan
				// below.
				if (groupByCol.isNominal() && groupByCol.getStatistics().getDistinctNominalValueCount() > maxCount) {
					throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
							plotConfig.getPlotType(), group, maxCount);
				}
				// test that there are never more distinct groups than allowed
				Set<String> groupCountSet = new HashSet<>();
				// The scan also covers numeric columns by counting distinct string forms. It stops
				// at the first value past the limit, e.g. the 501st distinct value of the second
				// group.
				for (int i = 0; i < data.size(); i++) {
					groupCountSet.add(data.getRow(i).getValueAsString(groupByCol));
					if (groupCountSet.size() > maxCount) {
						throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
								plotConfig.getPlotType(), group, maxCount);
					}
				}
				groupIndex++;
			}
			this.aggregationResultMap = new LinkedHashMap<>();

			this.singleGrouping = groupByColumnFirst != null && groupByColumnSecond == null;
			this.doubleGrouping = groupByColumnSecond != null;
		}
		// With two groups a cell is fully defined by the two group values, so only the first plot
		// column is aggregated and the others are dropped.
		this.plotColumns = doubleGrouping ? listPlotColumns.subList(0, 1) : listPlotColumns;
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				//  for each column we do a separate aggregation.
				int colIndex = -1;
				for (ChartDataColumn regCol : plotColumns) {
					colIndex += 1;
					double val = row.getValue(regCol);
					// When a plotted column is also the first group, its missing values would form
					// a NaN group, so those rows are left out of that column.
					if ((singleGrouping || doubleGrouping) && (groupByColumnFirst == regCol)) {
						// skip missing values of the column that is also the first group
						if (Double.isNaN(val)) {
							continue;
						}
					}
					// skip rows where both group values are missing
					if (doubleGrouping && Double.isNaN(row.getValue(groupByColumnFirst)) && Double.isNaN(row.getValue(groupByColumnSecond))) {
						continue;
					}

					// get categories, create data point
					String groupByVal;
					if (groupByColumnFirst != null) {
						// we should write y-axis as categories if we have an aggregated y-Axis.
						groupByVal = row.getValueAsString(groupByColumnFirst);
						// putIfAbsent keeps the numeric value of the first occurrence; writePlot
						// sorts the y categories by it.
						categoryToNumericValueMapY.putIfAbsent(groupByVal, row.getValue(groupByColumnFirst));
					} else {
						// otherwise write y-axis labels (value renewed for every column)
						groupByVal = regCol.getName();
						categoryToNumericValueMapY.putIfAbsent(groupByVal, 0.0);
					}
					// Keeps categoriesY free of duplicates, in first-seen order.
					if (!categoriesY.contains(groupByVal)) {
						categoriesY.add(groupByVal);
					}

					String entryName;
					if (doubleGrouping) {
						// can either be categorical or numerical
						entryName = row.getValueAsString(groupByColumnSecond);
						categoryToNumericValueMapX.putIfAbsent(entryName, row.getValue(groupByColumnSecond));
					} else {
						entryName = regCol.getName();
						// The column position serves as its numeric value, e.g. the third plot
						// column maps to 2.0; this map is only used for sorting when a second
						// group exists.
						categoryToNumericValueMapX.putIfAbsent(entryName, 0.0 + colIndex);
					}
					if (!categoriesX.contains(entryName)) {
						categoriesX.add(entryName);
					}
					// keep track of values for the group by column
					Map<String, NumericalAggregator> aggregatorMap = aggregationResultMap.computeIfAbsent(groupByVal, s -> new LinkedHashMap<>());
					aggregatorMap.computeIfAbsent(entryName, s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
							plotConfig.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration().getAggregationParameter()))
							.countDirectly(val);

				}
			} else {
				// convert rows directly into HeatmapValues
				int columnIndex = 0;
				// The label comes from the y column's string value, or else from the row counter,
				// e.g. "4" for the fifth row.
				String catVal = yColumn != null ? row.getValueAsString(yColumn) : String.valueOf(rowCounter);
				for (ChartDataColumn plotColumn : plotColumns) {
					List<HeatmapValues> list = heatmapValues.computeIfAbsent(plotColumn.getName(), k -> new ArrayList<>());
					HeatmapValues value = new HeatmapValues();
					// x is the column's position in plotColumns and y the row number, e.g. the
					// second column of row 3 becomes (1, 3).
					value.setX(columnIndex++);
					value.setY(rowCounter);
					value.setYName(catVal);

					double val = row.getValue(plotColumn);
					colorMin.countDirectly(val);
					colorMax.countDirectly(val);
					value.setValue(val);

					list.add(value);
					if (!categoriesX.contains(plotColumn.getName())) {
						categoriesX.add(plotColumn.getName());
					}
				}
				// Added once per row after all its columns, so categoriesY grows in step with
				// rowCounter.
				categoriesY.add(catVal);
			}

			// Counts every row, aggregated ones too, where the counter is not used.
			rowCounter++;
		};
	}

	@Override
	public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		try {
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				// List.sort is stable, so categories with equal numeric values keep their
				// first-seen order; a label without a recorded value sorts as 0.
				if (groupByColumnFirst != null) {
					// sort by numeric value rather than first occurrence order
					categoriesY.sort(Comparator.comparingDouble(s -> {
						Double numericValue = categoryToNumericValueMapY.get(s);
						return numericValue != null ? numericValue : 0;
					}));
				}
				if (groupByColumnSecond != null) {
					categoriesX.sort(Comparator.comparingDouble(s -> {
						Double numericValue = categoryToNumericValueMapX.get(s);
						return numericValue != null ? numericValue : 0;
					}));
				}
				// create heatmap values from the aggregation results
				int yIndex = 0;
				for (Map.Entry<String, Map<String, NumericalAggregator>> rootEntry : aggregationResultMap.entrySet()) {
					int columnIndex = 0;
					for (Map.Entry<String, NumericalAggregator> entry : rootEntry.getValue().entrySet()) {
						List<HeatmapValues> list = heatmapValues.computeIfAbsent(entry.getKey(), k -> new ArrayList<>());

						double aggregationValue = entry.getValue().getAggregationValue();
						HeatmapValues value = new HeatmapValues();
						value.setX(columnIndex++);
						value.setY(yIndex);
						value.setValue(aggregationValue);
						value.setYName(rootEntry.getKey());
						value.setXName(entry.getKey());

						colorMin.countDirectly(aggregationValue);
						colorMax.countDirectly(aggregationValue);

						list.add(value);
					}
					yIndex++;
				}

				// An aggregator that saw no values gives the value later written into empty cells.
				// When that value is a number it joins the color range, so those cells fall inside
				// the color scale.
				NumericalAggregator emptyAgg = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
						plotConfig.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration().getAggregationParameter());
				double defaultAggValue = emptyAgg.getAggregationValue();
				if (!Double.isNaN(defaultAggValue)) {
					colorMin.countDirectly(defaultAggValue);
					colorMax.countDirectly(defaultAggValue);
				}
			}


			// first write data; (missing cells are added afterwards with default values)
			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());
			accumulator.writeFieldName("data");
			accumulator.writeStartArray();

			ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
			// Grid of written cells, indexed [x][y]. One column per x category, one row per y
			// category.
			int gridWidth = aggregationConfig.isEnabled() && !singleGrouping && !doubleGrouping ? 1 : heatmapValues.size();
			ArrayList<ArrayList<Boolean>> tabularList = new ArrayList<>(gridWidth);
			for (int i = 0; i < gridWidth; i++) {
				ArrayList<Boolean> yList = new ArrayList<>();
				for (int j = 0; j < categoriesY.size(); j++) {
					yList.add(false);
				}
				tabularList.add(yList);
			}


			for (Map.Entry<String, List<HeatmapValues>> series : heatmapValues.entrySet()) {
				int i = 0;
				for (HeatmapValues val : series.getValue()) {
					int x;
					int y;
					// With grouping the stored indices are replaced by positions in the sorted
					// category lists, so the cells follow the sort.
					if (aggregationConfig.isEnabled() && doubleGrouping) {
						x = categoriesX.indexOf(val.getXName());
						y = categoriesY.indexOf(val.getYName());
					} else {
						x = (int) val.getX();
						// With a single group, x stays the stored column position and y is looked
						// up after the sort. Without grouping no sort took place, so the stored
						// indices already match.
						y = singleGrouping ? categoriesY.indexOf(val.getYName()) : (int) val.getY();
					}
					// Marks the cell as written so that the gap-filling pass below skips it.
					tabularList.get(x).set(y, true);

					accumulator.writeStartObject();
					accumulator.writeFieldName("x");
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, x);
					accumulator.writeFieldName("y");
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, y);
					accumulator.writeFieldName("value");
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getValue());
					accumulator.writeFieldName("xCat");
					if (plotConfig.getAggregationConfiguration().isEnabled()) {
						// The x label combines the aggregation function, its parameter and the
						// column name, the same way writeXAxisModifications builds the x
						// categories.
						if (singleGrouping) {
							accumulator.writeString(HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(
									aggregationConfig.getAggregationFunction(), aggregationConfig.getAggregationParameter(), series.getKey()));
						} else {
							accumulator.writeString(series.getKey());
						}
					} else {
						accumulator.writeString(series.getKey());
					}
					accumulator.writeFieldName("yCat");
					accumulator.writeString(val.getYName());

					accumulator.writeEndObject();

					// The point index passed to the progress check restarts at 0 for each series.
					checkProgressMonitor(progressMonitor, i++, 1, 1);
				}
			}

			// last write the cells that received no value

			for (int x = 0; x < tabularList.size(); x++) {
				ArrayList<Boolean> yList = tabularList.get(x);
				for (int y = 0; y < yList.size(); y++) {
					if (!yList.get(y)) {
						accumulator.writeStartObject();
						accumulator.writeFieldName("x");
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, x);
						accumulator.writeFieldName("y");
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, y);
						accumulator.writeFieldName("value");
						double defaultValue;
						// With aggregation, an empty cell gets what a fresh aggregator reports for
						// no input, matching the value added to the color range above; without
						// aggregation it gets NaN.
						if (aggregationConfig.isEnabled()) {
							defaultValue = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(
									plotConfig.getAggregationConfiguration().getAggregationFunction(),
									plotConfig.getAggregationConfiguration().getAggregationParameter()
							).getAggregationValue();
						} else {
							defaultValue = Double.NaN;
						}
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, defaultValue);
						accumulator.writeFieldName("xCat");
						accumulator.writeString(categoriesX.get(x));
						accumulator.writeFieldName("yCat");
						accumulator.writeString(categoriesY.get(y));
						accumulator.writeEndObject();
					}
				}
			}
			accumulator.writeEndArray();
			tabularList.clear();

			// write the border config
			accumulator.writeFieldName("borderWidth");
			// Border width shrinks as the grid grows: all sizes up to 30 give 1, up to 50 give
			// 0.5, and anything larger gives 0. For example, 40 y categories with 10 columns yield
			// 0.5.
			if (categoriesY.size() <= MAX_SIZE_HALF_BORDER && categoriesX.size() <= MAX_SIZE_HALF_BORDER && plotColumns.size() <= MAX_SIZE_HALF_BORDER) {
				if (categoriesY.size() <= MAX_SIZE_FULL_BORDER && categoriesX.size() <= MAX_SIZE_FULL_BORDER && plotColumns.size() <= MAX_SIZE_FULL_BORDER) {
					accumulator.writeNumber(1);
				} else {
					accumulator.writeNumber(0.5);
				}
			} else {
				accumulator.writeNumber(0);
			}
			accumulator.writeFieldName("borderColor");
			accumulator.writeString("#FFFFFF");

			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(), plotConfig, plotIndex, 0);

			accumulator.writeFieldName("lineWidth");
			accumulator.writeNumber(0);
			// turboThreshold 0 lifts Highcharts' limit on point objects, which matters because
			// every point here is written as an object carrying extra fields.
			accumulator.writeFieldName("boostThreshold");
			accumulator.writeNumber(10000);
			accumulator.writeFieldName("turboThreshold");
			accumulator.writeNumber(0);

		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		} finally {
			// Clears the per-plot maps even when writing fails. The category lists and color
			// aggregators are kept because the axis and color-axis writers read them afterwards.
			if (aggregationResultMap != null) {
				aggregationResultMap.clear();
				categoryToNumericValueMapY.clear();
				categoryToNumericValueMapX.clear();
			}
			heatmapValues.clear();
		}
	}

	@Override
	public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			// The tooltip is written inside the options object named after the series type.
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
			ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
			if (plotConfig.getAggregationConfiguration().isEnabled()) {
				// Without group columns all cells share one x category, labelled with the
				// aggregation's name.
				if (aggregationConfig.getGroupByColumns().isEmpty()) {
					HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig,
							Collections.singletonList(HTML5ChartGenerationUtilities.INSTANCE.getI18nForAggregation(
									plotConfig.getAggregationConfiguration().getAggregationFunction(),
									plotConfig.getAggregationConfiguration().getAggregationParameter(),
									false)));
				} else {
					// Double grouping uses the sorted second-group values. Otherwise the labels
					// are built from every configured column, the same way the points' xCat is
					// built under single grouping.
					List<String> xCats = doubleGrouping ? categoriesX :
							plotConfig.getColumns()
									.stream()
									.map(c -> HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(
											aggregationConfig.getAggregationFunction(), aggregationConfig.getAggregationParameter(), c))
									.collect(Collectors.toList());
					HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, xCats);
				}
			} else {
				// Without aggregation the x categories are the plot column names in configured
				// order, matching each cell's x index.
				HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig,
						plotConfig.getColumns());
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.modification.x_axis", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writeYAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// categoriesY is sorted only if writePlot has already run; otherwise it is in
			// first-seen order.
			HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, categoriesY);
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.modification.y_axis", e, plotConfig.getPlotType());
		}

	}

	@Override
	public void writeColorAxis(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// Min and max are only filled in from the observed values when the configuration
			// leaves them unset.
			if (chartConfig.getColorAxisConfiguration().getMinValue() == null) {
				accumulator.writeFieldName("min");
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, colorMin.getAggregationValue());
			}
			if (chartConfig.getColorAxisConfiguration().getMaxValue() == null) {
				accumulator.writeFieldName("max");
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, colorMax.getAggregationValue());
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.write.color_axis", e, plotConfig.getPlotType());
		}

	}

	@Override
	public RegularAxisType getXAxisType() {
		// we want to add the columns as categories here.
		return RegularAxisType.CATEGORY;
	}

	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.CATEGORY;
	}

	@Override
	public String getXAxisDescription() {
		if (plotConfig.getAggregationConfiguration().isEnabled()) {
			// Only the second group column lies along the x axis; in every other case the x axis
			// has no title.
			return groupByColumnSecond != null ? groupByColumnSecond.getName() : null;
		}
		return null;
	}

	@Override
	public String getYAxisDescription() {
		if (plotConfig.getAggregationConfiguration().isEnabled()) {
			return groupByColumnFirst != null ? groupByColumnFirst.getName() : null;
		}
		// Without aggregation the y axis is titled with the y column when one is set.
		return yColumn != null ? yColumn.getName() : null;
	}

	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		return Collections.singletonList(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE
				.loadScriptFromResources(HEATMAP_JS_RESOURCE)));
	}

	@Override
	protected String getHighChartsType() {
		return plotConfig.getPlotType();
	}

	private void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();

		ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();

		ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();
		Integer decimals = tooltipConfig.getValueDecimals();
		String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
		String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";

		String pointX = "{point.xCat}";
		String pointY = "{point.yCat}";
		// The value is formatted with thousands separators and, when set, a fixed number of
		// decimals, e.g. 2 decimals give "{point.value:,.2f}".
		String pointValue = decimals != null ? "{point.value:,." + decimals + "f}" : "{point.value:,f}";
		pointValue = prefix + pointValue + suffix;
		// A bullet drawn in the point's own color starts the tooltip line.
		String tooltipString = "<span style=\"color:{point.color}\">\u25cf</span> ";

		if (aggregationConfig.isEnabled()) {
			// Double grouping shows "aggregation(x, y): value", no grouping shows "aggregation(y):
			// value", and the other cases show "x, y: value", where under single grouping the xCat
			// already names the aggregation.
			if (doubleGrouping) {
				tooltipString += HTML5ChartGenerationUtilities.INSTANCE.getI18nForAggregation(
						aggregationConfig.getAggregationFunction(), aggregationConfig.getAggregationParameter(), true);
				tooltipString += "(" + pointX + ", " + pointY + "): <b>" + pointValue + "</b>";
			} else if (!singleGrouping) { // no grouping at all.
				tooltipString += HTML5ChartGenerationUtilities.INSTANCE.getI18nForAggregation(
						aggregationConfig.getAggregationFunction(), aggregationConfig.getAggregationParameter(), true);
				tooltipString += "(" + pointY + "): <b>" + pointValue + "</b>";
			} else {
				tooltipString += pointX + ", " + pointY + ": <b>" + pointValue + "</b>";
			}
		} else {
			tooltipString += pointX + ", " + pointY + ": <b>" + pointValue + "</b>";
		}

		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(tooltipString);

		// Blank header, prefix and suffix and zero decimals leave pointFormat as the only source
		// of the value's prefix, suffix and decimals.
		accumulator.writeFieldName("headerFormat");
		accumulator.writeString("");
		accumulator.writeFieldName("valuePrefix");
		accumulator.writeString("");
		accumulator.writeFieldName("valueSuffix");
		accumulator.writeString("");
		accumulator.writeFieldName("valueDecimals");
		accumulator.writeNumber(0);

		accumulator.writeEndObject();
	}

}
