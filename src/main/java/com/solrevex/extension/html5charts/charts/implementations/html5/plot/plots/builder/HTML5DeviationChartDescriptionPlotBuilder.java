/*
 * Builds a deviation chart: one line series per group of a non-numerical group column (or one
 * average series without it), whose points are the mean of each configured column, each followed
 * by a linked area-range band from mean minus to mean plus standard deviation. initializeBuilder
 * must run first: it resets all state, validates the group column and caches the plotted columns.
 * The row consumer then feeds every row into per-group, per-column average and standard deviation
 * aggregators. writePlot turns these into DeviationValues and writes the JSON series, while the
 * x-axis categories come from the configured column names.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.DeviationValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class HTML5DeviationChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Limit on distinct group values; it is enforced only when a group column is set and is not
	 * nominal, so the 21st distinct value throws.
	 */
	private static final int MAX_DIFFERENT_GROUPS = 20;

	private ChartConfiguration chartConfig;

	private ChartPlotConfiguration plotConfig;

	/**
	 * Group name to column name to final mean and deviation; it is filled only in writePlot, from
	 * the aggregators.
	 */
	private Map<String, Map<String, DeviationValues>> values;

	/**
	 * Group name to column name to two aggregators: index 0 is the average and index 1 the
	 * standard deviation, an order writePlot relies on.
	 */
	private Map<String, Map<String, List<NumericalAggregator>>> aggregators;

	private Map<String, ChartDataColumn> columnMap;

	/**
	 * Groups in first-seen order; this order decides the order of the written series.
	 */
	private Set<String> seriesNames;

	private ChartDataColumn colorColumn;

	/**
	 * Counts every row passed to the consumer, including rows skipped for a missing group; it only
	 * sizes progress steps.
	 */
	private long rowCounter;

	@Override
	public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {

		// Every field is reset here, so a reused builder never carries values from an earlier
		// chart.
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;

		this.values = new LinkedHashMap<>();
		this.aggregators = new LinkedHashMap<>();
		this.columnMap = new HashMap<>();
		this.seriesNames = new LinkedHashSet<>();
		this.colorColumn = null;
		this.rowCounter = 0L;

		// check color column
		String colorColName = plotConfig.getAdditionalColumns().get("group");
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
			this.colorColumn = data.getColumn(colorColName);
			if (this.colorColumn == null) {
				throw new ChartConfigurationException("column_missing.color", colorColName);
			}
			// Group values become series names, so a numerical group column is rejected.
			if (this.colorColumn.isNumerical()) {
				throw new ChartConfigurationException("column_wrong_type.color.numerical", colorColName);
			}
		}

		// check maximum number of groups
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && !this.colorColumn.isNominal()) {
			Map<String, AtomicInteger> countMap = new HashMap<>();
			for (int i = 0; i < data.size(); i++) {
				String colorGroup = data.getRow(i).getValueAsString(this.colorColumn);
				countMap.computeIfAbsent(colorGroup, s -> new AtomicInteger(0)).incrementAndGet();
				if (countMap.size() > MAX_DIFFERENT_GROUPS) {
					throw new ChartConfigurationException("column_too_many_values.color", colorColName, MAX_DIFFERENT_GROUPS);
				}
			}
		}

		// store columns
		for (String colName : plotConfig.getColumns()) {
			this.columnMap.put(colName, data.getColumn(colName));
		}
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			rowCounter++;
			String name;
			if (this.colorColumn != null) {
				// Rows with a missing group value are dropped but were already counted in
				// rowCounter.
				if (Double.isNaN(row.getValue(this.colorColumn))) {
					return;
				}
				name = row.getValueAsString(this.colorColumn);
			} else {
				// Without a group column all rows fall into a single series named with the
				// localized average label.
				name = I18N.getGUILabel("persistent_charts.chart.average.label");
			}
			for (String colName : plotConfig.getColumns()) {
				// The group name is added to seriesNames only when its map is first created, so
				// seriesNames and the aggregator keys always match; each row value is then counted
				// by both aggregators of that column.
				this.aggregators.computeIfAbsent(name, s -> {
					seriesNames.add(name);
					return new LinkedHashMap<>();
				}).computeIfAbsent(colName, s -> {
					List<NumericalAggregator> list = new ArrayList<>(2);
					list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.AVERAGE, null));
					list.add(HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.STANDARD_DEVIATION, null));
					return list;
				}).forEach(a -> a.countDirectly(row.getValue(this.columnMap.get(colName))));
			}
		};
	}

	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		// compute final values
		for (String name : this.seriesNames) {
			Map<String, DeviationValues> valuesMap = new LinkedHashMap<>();
			// This lookup never returns null, because a name enters seriesNames only together with
			// its aggregator map.
			for (Map.Entry<String, List<NumericalAggregator>> entry : this.aggregators.get(name).entrySet()) {
				List<NumericalAggregator> numericalAggregators = entry.getValue();
				DeviationValues value = new DeviationValues();
				value.setAverage(numericalAggregators.get(0).getAggregationValue());
				value.setStandardDeviation(numericalAggregators.get(1).getAggregationValue());
				valuesMap.put(entry.getKey(), value);
			}
			this.values.put(name, valuesMap);
		}

		// Half of the row count is the progress budget for writing; for example, 101 rows give 50.
		final int stepSize = ((int) this.rowCounter / 2);
		checkProgressMonitor(progressMonitor, 0, stepSize, 1);
		try {
			int counter = 0;
			// The budget is split evenly across series: 100 rows and 2 groups give steps of 25;
			// with no series the whole budget is used.
			final int progressStep = this.seriesNames.isEmpty() ? stepSize : stepSize / this.seriesNames.size();
			for (String name : this.seriesNames) {
				// The first series fills an object the caller has already opened; each later one
				// closes the previous band object and opens a new one, and the last band object is
				// left open for the caller to close.
				if (counter > 0) {
					accumulator.writeEndObject();
					accumulator.writeStartObject();
				}

				Map<String, DeviationValues> deviationValuesMap = this.values.get(name);

				accumulator.writeFieldName("type");
				accumulator.writeString(getHighChartsType());
				accumulator.writeFieldName("name");
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, name, 30);
				// The same counter is passed for the line and its band, so both get the same
				// style.
				HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, this.plotConfig.getStyleConfiguration(), this.plotConfig, plotIndex, counter);
				HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, this.chartConfig, this.plotConfig);
				accumulator.writeFieldName("data");
				accumulator.writeStartArray();
				// One average per column, in column order, which lines the points up with the
				// column-name categories.
				for (Map.Entry<String, DeviationValues> entry : deviationValuesMap.entrySet()) {
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue().getAverage());
				}
				accumulator.writeEndArray();
				accumulator.writeEndObject();

				accumulator.writeStartObject();
				accumulator.writeFieldName("type");
				accumulator.writeString("arearange");
				accumulator.writeFieldName("name");
				accumulator.writeString(I18N.getGUILabel("persistent_charts.chart.standard_deviation.label"));
				HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, this.plotConfig.getStyleConfiguration(), this.plotConfig, plotIndex, counter);
				// The Highcharts ":previous" link ties the band to the line written just before
				// it, so they act as one entry in the legend.
				accumulator.writeFieldName("linkedTo");
				accumulator.writeString(":previous");
				// Zero line width, 0.2 fill opacity, no markers and no hover thickening make the
				// band show only as a faint fill.
				accumulator.writeFieldName("lineWidth");
				accumulator.writeNumber(0);
				accumulator.writeFieldName("fillOpacity");
				accumulator.writeNumber(0.2);
				accumulator.writeFieldName("marker");
				accumulator.writeStartObject();
				accumulator.writeFieldName("enabled");
				accumulator.writeBoolean(false);
				accumulator.writeEndObject();
				accumulator.writeFieldName("states");
				accumulator.writeStartObject();
				accumulator.writeFieldName("hover");
				accumulator.writeStartObject();
				accumulator.writeFieldName("lineWidthPlus");
				accumulator.writeNumber(0);
				accumulator.writeEndObject();
				accumulator.writeEndObject();
				accumulator.writeFieldName("data");
				accumulator.writeStartArray();
				for (Map.Entry<String, DeviationValues> entry : deviationValuesMap.entrySet()) {
					accumulator.writeStartArray();
					DeviationValues deviationValue = entry.getValue();
					// Each point is a [low, high] pair of mean minus and plus the deviation; mean
					// 5 and deviation 2 give [3, 7].
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, deviationValue.getAverage() - deviationValue.getStandardDeviation());
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, deviationValue.getAverage() + deviationValue.getStandardDeviation());
					accumulator.writeEndArray();
				}
				accumulator.writeEndArray();

				checkProgressMonitor(progressMonitor, counter, progressStep, 1);
				counter++;
			}
		} catch (IOException e) {
			// Generator I/O failures are rethrown as a chart generation error tagged with the plot
			// type.
			throw new ChartGenerationException("generation_failure.plot", e, this.plotConfig.getPlotType());
		}
	}

	@Override
	public void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// The options go under the main series type key "line"; the band series get no options
			// here.
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, this.plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, this.plotConfig.getPlotType());
		}
	}

	@Override
	public void writeXAxisModifications(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// Categories are the configured column names, one per point of every series.
			HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, this.chartConfig, this.plotConfig.getColumns());
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.modification.x_axis", e, this.plotConfig.getPlotType());
		}
	}

	@Override
	public RegularAxisType getXAxisType() {
		// Categorical, since each x position is a column, not a measured value.
		return RegularAxisType.CATEGORY;
	}

	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.LINEAR;
	}

	@Override
	public String getXAxisDescription() {
		// No axis titles are supplied for either axis.
		return null;
	}

	@Override
	public String getYAxisDescription() {
		return null;
	}

	@Override
	protected Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		// Adds the hover-highlight plugin, loaded from a classpath resource, to the page scripts.
		return Arrays.asList(
				new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js"))
		);
	}

	@Override
	protected String getHighChartsType() {
		// Only the mean series uses this type; the deviation band's "arearange" type is written
		// directly in writePlot.
		return "line";
	}
}
