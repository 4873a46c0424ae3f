/*
 * Builds one word cloud series from a single word column, weighted by an optional numeric weight
 * column. initializeBuilder must run first: it stores the configurations, checks the weight column
 * and scans every row so that more than 500 distinct non-missing words fail early. The row
 * consumer then adds up, per word in countMap, either the number of rows or the sum of their
 * weights. writePlot turns countMap into [word, total] pairs, and the only extra script is the
 * word cloud module.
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * This class provides the word cloud plot factory for the {@link
 * com.solrevex.extension.html5charts.charts.implementations.html5.HTML5Chart}.
 *
 */
public class HTML5WordcloudChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Path to the word cloud js resource in the {@code resources} folder.
	 */
	private static final String WORDCLOUD_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/wordcloud.js";

	/**
	 * The maximum number of distinct words which any word cloud can support
	 */
	private static final int MAX_DISTINCT_WORD_COUNT = 500;

	/**
	 * The currently used chart configuration.
	 */
	private ChartConfiguration chartConfig;

	/**
	 * The currently used plot configuration.
	 */
	private ChartPlotConfiguration plotConfig;

	/**
	 * The accumulated count or weight for each word.
	 */
	private Map<String, Double> countMap;

	/**
	 * The name column of the word-cloud.
	 */
	private ChartDataColumn wordColumn;

	/**
	 * The weight column of the word-cloud.
	 */
	private ChartDataColumn weightColumn;

	/**
	 * counts the processed rows; used for the progress step size
	 */
	private long rowCounter;

	@Override
	public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
		chartConfig = configuration;
		this.plotConfig = plotConfig;

		countMap = new HashMap<>();
		rowCounter = 0;

		//checks whether the weight column is specified and checks the column type
		String weightColName = plotConfig.getAdditionalColumns().get("weight");
		// A configured weight column must exist and be numerical. Without one, each row counts as
		// one occurrence.
		if (ChartConfigUtilities.INSTANCE.isValueSet(weightColName)) {
			weightColumn = data.getColumn(weightColName);
			if (data.getColumn(weightColName) == null) {
				throw new ChartConfigurationException("column_missing.wordcloud.weight", weightColName);
			} else if (!weightColumn.isNumerical()) {
				throw new ChartConfigurationException("column_wrong_type.wordcloud.weight", weightColName);
			}
		}

		// An empty column list passes null to getColumn instead of indexing into the list.
		wordColumn = data.getColumn(plotConfig.getColumns().isEmpty() ? null : plotConfig.getColumns().get(0));

		//checks if the word cloud has more than MAX_DISTINCT_WORD_COUNT distinct word values
		Set<String> countSet = new HashSet<>();
		for (int i = 0; i < data.size(); i++) {
			ChartDataRow row = data.getRow(i);
			// A NaN word value marks a missing word. It is left out of the distinct count here and
			// is skipped again in the row consumer.
			if (!Double.isNaN(row.getValue(wordColumn))) {
				countSet.add(row.getValueAsString(wordColumn));
				// Fails as soon as word 501 is seen, so the scan stops without reading the
				// remaining rows.
				if (countSet.size() > MAX_DISTINCT_WORD_COUNT) {
					throw new ChartConfigurationException("column_too_many_values.wordcloud.plot", wordColumn.getName(), MAX_DISTINCT_WORD_COUNT);
				}
			}
		}
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return (row) -> {

			// Incremented before any skip, so rowCounter counts every row, including rows with a
			// missing word or weight.
			rowCounter++;

			//skips rows with a missing word value
			if (Double.isNaN(row.getValue(wordColumn))) {
				return;
			}

			String nominalValue = row.getValueAsString(wordColumn);
			// The word gets its 0.0 entry before the weight is checked. A word whose rows all have
			// missing weights still appears in the output, with total 0.0.
			Double count = countMap.computeIfAbsent(nominalValue, k -> 0.0);

			//counts the word occurrences
			if (weightColumn != null) {
				if (Double.isNaN(row.getValue(weightColumn))) {
					return;
				}
				// Double is immutable, so += unboxes and makes a new value; the put below is what
				// stores it. Example: counts 2.0 and 3.5 give 5.5.
				count += row.getValue(weightColumn);
			} else {
				count += 1;
			}

			countMap.put(nominalValue, count);
		};
	}

	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		try {
			accumulator.writeFieldName("name");
			// The series is named after the weight column, or a localized occurrences label when
			// totals are plain row counts. Either name is cut to 30 characters.
			HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, weightColumn != null ? weightColumn.getName() : I18N.getGUILabel("persistent_charts.chart.occurrences.label"),
					30);

			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());
			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(), plotConfig, plotIndex, 0);

			HTML5ChartGenerationUtilities.INSTANCE.writeColorsArray(accumulator, plotConfig.getStyleConfiguration());

			accumulator.writeFieldName("data");
			accumulator.writeStartArray();

			// Progress counter over the written words
			int i = 0;
			// Rows per distinct word, used as the progress step: 1000 rows over 40 words gives 25.
			// Each word in countMap came from a counted row, so the result is at least 1. An empty
			// map uses 1 and avoids dividing by zero.
			int progressStep = !countMap.isEmpty() ? (int) rowCounter / countMap.size() : 1;
			// HashMap order is unspecified, so words are not written in first-seen or weight
			// order.
			for (HashMap.Entry<String, Double> entry : countMap.entrySet()) {
				accumulator.writeStartArray();

				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, entry.getKey());
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, entry.getValue());

				accumulator.writeEndArray();

				checkProgressMonitor(progressMonitor, i++, progressStep, 1);
			}

			accumulator.writeEndArray();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	/**
	 * A word cloud writes no type-specific plot options.
	 */
	@Override
	public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
	}

	/**
	 * The data holds only words and totals, with no x or y values, so neither axis gets a type or
	 * a description.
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
		// The word cloud module script is loaded from resources each time this is called.
		return Collections.singletonList(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(WORDCLOUD_JS_RESOURCE)));
	}

	@Override
	protected String getHighChartsType() {
		return plotConfig.getPlotType();
	}
}
