/*
 * Builds the Highcharts JSON for a plot with one series, where each point pairs a category name
 * with a number. initializeBuilder must run first: it resets all state, resolves the category,
 * value and optional group-by columns, and checks them. The row consumer then either collects one
 * (category, value) pair per row or feeds one aggregator per group. writePlot turns the
 * aggregators into pairs, sorts the pairs by descending value and writes the series fields and
 * points. aggregationResultMap being non-null is the flag that selects the aggregation path in
 * both the consumer and writePlot.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plot builder for charts with a single series.
 */
public class HTML5SingleSeriesChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	private static final String FUNNEL_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/funnel.js";

	/**
	 * Limit on distinct group-by values. It is checked both against the nominal statistics and by
	 * counting row strings, so the 501st distinct value fails initialization.
	 */
	private static final int MAX_DISTINCT_ITEMS = 500;
	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;
	private ChartDataColumn xColumn;
	private ChartDataColumn yColumn;
	/**
	 * Points to write. writePlot also appends the aggregated pairs here before sorting.
	 */
	private List<Pair<String, Double>> values;
	private ChartDataColumn groupByColumn;
	/**
	 * Maps each group value to a map from y column name to aggregator. It is null when aggregation
	 * is off.
	 */
	private Map<String, Map<String, NumericalAggregator>> aggregationResultMap;

	@Override
	protected String getHighChartsType() {
		return plotConfig.getPlotType();
	}

	@Override
	public void initializeBuilder(ChartConfiguration configuration, ChartPlotConfiguration plotConfig, ChartData data)
			throws ChartConfigurationException {
		chartConfig = configuration;
		this.plotConfig = plotConfig;
		// The list is sized to the row count because the plain path adds at most one pair per row.
		values = new ArrayList<>(data.size());

		// init all to null
		xColumn = null;
		yColumn = null;
		groupByColumn = null;
		aggregationResultMap = null;
		// The category column is resolved even when aggregation is on, but it is only validated
		// when aggregation is off.
		xColumn = data.getColumn(chartConfig.getXAxisConfiguration().getColumn());
		// Only the first configured column is the value column. It stays null when the plot lists
		// no columns.
		yColumn = plotConfig.getColumns().isEmpty() ? null : data.getColumn(plotConfig.getColumns().get(0));

		// validate columns
		ChartPlotAggregationConfiguration aggregationConfig = plotConfig.getAggregationConfiguration();
		if (!aggregationConfig.isEnabled()) {
			if (!ChartConfigUtilities.INSTANCE.isXAxisColumnSet(configuration)) {
				throw new ChartConfigurationException("column_not_set.single_series.category");
			}
			if (xColumn == null) {
				throw new ChartConfigurationException("column_missing.single_series.category",
						chartConfig.getXAxisConfiguration().getColumn());
			}
		}
		if (aggregationConfig.isEnabled()) {
			List<String> groupByColumns = aggregationConfig.getGroupByColumns();
			if (groupByColumns.size() > 1) {
				// only use first
				groupByColumns = groupByColumns.subList(0, 1);
			}
			for (String group : groupByColumns) {
				// If the group list is empty, groupByColumn stays null, and the consumer puts all
				// rows into a single group named after the aggregation.
				groupByColumn = data.getColumn(group);
				if (groupByColumn == null) {
					throw new ChartConfigurationException("aggregation.group_not_found", group);
				}
				if (groupByColumn.isNominal()
						&& groupByColumn.getStatistics().getDistinctNominalValueCount() > MAX_DISTINCT_ITEMS) {
					throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
							plotConfig.getPlotType(), group, MAX_DISTINCT_ITEMS);
				}
				// Counts distinct string values row by row, which also covers non-nominal columns
				// that the statistics check skips.
				Set<String> groupCountSet = new HashSet<>();
				for (int i = 0; i < data.size(); i++) {
					groupCountSet.add(data.getRow(i).getValueAsString(groupByColumn));
					if (groupCountSet.size() > MAX_DISTINCT_ITEMS) {
						throw new ChartConfigurationException("plot.aggregation.column_too_many_values",
								plotConfig.getPlotType(), group, MAX_DISTINCT_ITEMS);
					}
				}
			}
			// An empty LinkedHashMap turns on the aggregation path and keeps groups in first-seen
			// order. The stable sort later keeps that order for equal values.
			aggregationResultMap = new LinkedHashMap<>();
		}
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			if (aggregationResultMap != null) {
				// aggregate
				if (groupByColumn == yColumn && Double.isNaN(row.getValue(yColumn))) {
					// skip missings
					return;
				}
				// Without a group column, every row gets the same key, so the chart ends up with
				// exactly one point.
				String groupByVal;
				if (groupByColumn != null) {
					groupByVal = row.getValueAsString(groupByColumn);
				} else {
					groupByVal = HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig
							.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration()
							.getAggregationParameter(), yColumn.getName());
				}
				// The inner key is always the y column name, so each group holds a single
				// aggregator. countDirectly receives the y value as is, NaN included, unless the
				// group column is the y column.
				Map<String, NumericalAggregator> aggregatorMap = aggregationResultMap
						.computeIfAbsent(groupByVal, s -> new LinkedHashMap<>());
				aggregatorMap
						.computeIfAbsent(
								yColumn.getName(),
								s -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(plotConfig
										.getAggregationConfiguration().getAggregationFunction(), plotConfig
										.getAggregationConfiguration().getAggregationParameter()))
						.countDirectly(row.getValue(yColumn));

			} else {
				// don't add missing values
				if (Double.isNaN(row.getValue(yColumn))) {
					return;
				}
				// Rows that share a category become separate points; they are not merged.
				values.add(new Pair<>(row.getValueAsString(xColumn), row.getValue(yColumn)));
			}
		};
	}

	@Override
	public void writePlot(JsonGenerator accumulator, int plotIndex, ChartProgressMonitor progressMonitor)
			throws ChartGenerationException {
		// Converts each group's aggregate into a pair. Groups whose aggregate is NaN produce no
		// point.
		if (aggregationResultMap != null) {
			for (Map.Entry<String, Map<String, NumericalAggregator>> rootEntry : aggregationResultMap.entrySet()) {
				Pair<String, Double> valuePair = new Pair<>(rootEntry.getKey(), null);
				for (Map.Entry<String, NumericalAggregator> entry : rootEntry.getValue().entrySet()) {
					double aggregationValue = entry.getValue().getAggregationValue();
					if (!Double.isNaN(aggregationValue)) {
						valuePair.setSecond(aggregationValue);
						values.add(valuePair);
					}
				}
			}
		}
		try {

			// The series name is limited to 30 characters.
			accumulator.writeFieldName("name");
			if (aggregationResultMap != null) {
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(
						accumulator,
						HTML5ChartGenerationUtilities.INSTANCE.createAggregationSeriesName(plotConfig
								.getAggregationConfiguration().getAggregationFunction(), plotConfig.getAggregationConfiguration()
								.getAggregationParameter(), yColumn.getName()), 30);
			} else {
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, yColumn.getName(), 30);
			}

			// get highcharts chart type
			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());

			// set pie inner size if pie_as_donut is true
			if ("pie".equals(getHighChartsType())
					&& Boolean.parseBoolean(String.valueOf(plotConfig.getTypeSpecificConfiguration().getValue("pie_as_donut")))) {
				// This is read through String.valueOf, so a Boolean true or the string "true" both
				// enable the donut hole, while a missing value becomes "null" and parses as false.
				accumulator.writeFieldName("innerSize");
				accumulator.writeString("60%");
			}

			// toggle visibility in legend
			accumulator.writeFieldName("showInLegend");
			// Legend visibility follows the chart-wide legend setting.
			accumulator.writeBoolean(chartConfig.getLegendConfiguration().isEnabled());

			// specify plot style
			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(),
					plotConfig, plotIndex, 0);

			// specify axis reference
			HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

			// write data, sorted by descending value
			accumulator.writeFieldName("data");
			accumulator.writeStartArray();
			// Sorts in place by descending value; for example, 3.0, 7.5, 5.0 are written as 7.5,
			// 5.0, 3.0. getSecond is never null here, because both paths set a value before adding
			// a pair.
			values.sort((o1, o2) -> o2.getSecond().compareTo(o1.getSecond()));

			// Position in sorted order. It chooses the color of each point and is passed on for
			// progress checks.
			int i = 0;
			for (Pair<String, Double> value : values) {
				accumulator.writeStartObject();
				accumulator.writeFieldName("name");
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, value.getFirst(), 30);
				accumulator.writeFieldName("y");
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getSecond());

				HTML5ChartGenerationUtilities.INSTANCE.writeColor(accumulator, plotConfig.getStyleConfiguration(), plotIndex,
						i);
				accumulator.writeEndObject();
				// The current index is passed, and then i is incremented for the next point.
				checkProgressMonitor(progressMonitor, i++, 1, 1);
			}
			accumulator.writeEndArray();
		} catch (IOException e) {
			// I/O failures from the generator are rethrown with the plot type attached.
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// The options object is keyed by the same chart type that the series writes.
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			accumulator.writeFieldName("turboThreshold");
			// In Highcharts, a turboThreshold of 0 removes the limit on how many point objects a
			// series may hold.
			accumulator.writeNumber(0);
			// point selection only for pie charts
			accumulator.writeFieldName("allowPointSelect");
			// Point selection is enabled only when the type is "pie".
			accumulator.writeBoolean("pie".equals(getHighChartsType()));
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	/**
	 * The axis types and descriptions are all null, so this builder supplies no axis information.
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
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		// The funnel module script is loaded from resources on every call.
		return Collections.singletonList(new HTML5AdditionalScripts(
				HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(FUNNEL_JS_RESOURCE)));
	}
}
