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
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.SankeyValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Implementation of a HTML5 Builder for HighCharts Sankey Chart.
 */
public class HTML5SankeyChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Script source which will be added as additional script for Sankey Plots.
	 */
	private static final String SANKEY_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/sankey.js";

	/**
	 * Per-run state: initializeBuilder resets it, the row consumer fills sankeyValues, and
	 * writePlot reads it.
	 */
	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;
	private List<SankeyValues> sankeyValues;
	private ChartDataColumn fromColumn;
	private ChartDataColumn toColumn;
	private ChartDataColumn plotColumn;

	@Override
	public void initializeBuilder(ChartConfiguration configuration, final ChartPlotConfiguration plotConfig,
	                              final ChartData data) throws ChartConfigurationException {
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;
		this.sankeyValues = new ArrayList<>();
		this.fromColumn = null;
		this.toColumn = null;
		this.plotColumn = null;

		// Init all plot specific columns that are selected by the user already here, so that we
		// don't have to search for them every round in the data consumer:

		// get and check from data column
		String fromColName = plotConfig.getAdditionalColumns().get("sankey_from");
		// Unlike the range builder's optional columns, from and to are mandatory. An unset name
		// and an unknown name fail with different message keys.
		if (!ChartConfigUtilities.INSTANCE.isValueSet(fromColName)) {
			throw new ChartConfigurationException("column_not_set.sankey.from");
		}
		if (data.getColumn(fromColName) == null) {
			throw new ChartConfigurationException("column_missing.sankey.from", fromColName);
		}

		// get and check to data column
		String toColName = plotConfig.getAdditionalColumns().get("sankey_to");
		if (!ChartConfigUtilities.INSTANCE.isValueSet(toColName)) {
			throw new ChartConfigurationException("column_not_set.sankey.to");
		}
		if (data.getColumn(toColName) == null) {
			throw new ChartConfigurationException("column_missing.sankey.to", toColName);
		}

		this.fromColumn = data.getColumn(fromColName);
		this.toColumn = data.getColumn(toColName);
		// The first configured plot column supplies the link weight for every row.
		this.plotColumn = data.getColumn(plotConfig.getColumns().get(0)); // we have only one value column or plot column

		// test from and to column types
		if (!this.fromColumn.isNominal()) {
			throw new ChartConfigurationException("column_wrong_type.sankey.from", fromColName);
		}
		if (!this.toColumn.isNominal()) {
			throw new ChartConfigurationException("column_wrong_type.sankey.to", toColName);
		}

	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			SankeyValues value = new SankeyValues();

			value.setFrom(row.getValueAsString(this.fromColumn));
			value.setTo(row.getValueAsString(this.toColumn));
			// NaN weights are stored as well and are filtered only in writePlot.
			value.setValue(row.getValue(this.plotColumn));

			sankeyValues.add(value);
		};
	}

	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor
			progressMonitor) throws ChartGenerationException {
		try {
			// ============ write all default attributes for HTML5 charts
			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());

			// add keys to indicate what headers the values in the data component of every data point have
			accumulator.writeFieldName("keys");
			accumulator.writeStartArray();
			accumulator.writeString("from");
			accumulator.writeString("to");
			accumulator.writeString("weight");
			accumulator.writeEndArray();

			// width of the node center rectangle
			accumulator.writeFieldName("nodeWidth");
			// Fixed layout values: 50 for node width, 0 for padding and 0.2 for curve weighting.
			// They are written after "keys" and before "data" within the same series object.
			accumulator.writeNumber(50);
			// node padding
			accumulator.writeFieldName("nodePadding");
			accumulator.writeNumber(0);
			// weight down for smoother curves
			accumulator.writeFieldName("curveFactor");
			accumulator.writeNumber(0.2);

			//============== write data points
			accumulator.writeFieldName("data");
			accumulator.writeStartArray();
			int i = 0;
			for (SankeyValues value : sankeyValues) {
				// Links with a NaN weight are skipped, and the counter i advances only for written
				// links.
				if (!Double.isNaN(value.getValue())) { // do not write values which are not numbers
					// write as data: from, to, weight
					accumulator.writeStartArray();

					// from
					HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, value.getFrom(), 30);
					// to
					HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, value.getTo(), 30);
					// value
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getValue());

					accumulator.writeEndArray();

					// update progress:
					checkProgressMonitor(progressMonitor, i++, 1, 1);
				}
			}
			accumulator.writeEndArray();

			//============== write settings also to the plot itself (like colors)
			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
					plotConfig.getStyleConfiguration(), plotConfig, plotIndex, 0);

			// write the colors array
			HTML5ChartGenerationUtilities.INSTANCE.writeColorsArray(accumulator,
					plotConfig.getStyleConfiguration());
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// create additional options here if needed
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();

			// Write additional options
			// custom tooltip for sankey chart
			writeCustomTooltip(accumulator);
			// also additional options
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	/**
	 * All axis getters return null because the sankey plot has no axes.
	 */
	@Override
	public RegularAxisType getXAxisType() {
		// sankey has neither a x axis nor a y axis
		return null;
	}

	@Override
	public RegularAxisType getYAxisType() {
		// sankey has neither a x axis nor a y axis
		return null;
	}

	@Override
	public String getXAxisDescription() {
		// sankey has neither a x axis nor a y axis
		return null;
	}

	@Override
	public String getYAxisDescription() {
		// sankey has neither a x axis nor a y axis
		return null;
	}

	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		// Loads the sankey module script from the classpath resource on every call; the chart type
		// needs this module.
		return Collections.singletonList(new HTML5AdditionalScripts(
				HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(SANKEY_JS_RESOURCE)));
	}

	@Override
	protected String getHighChartsType() {
		return this.plotConfig.getPlotType();
	}

	/**
	 * An empty headerFormat leaves the tooltip without a header line.
	 */
	private void writeCustomTooltip(JsonGenerator accumulator) throws IOException {
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();
		accumulator.writeFieldName("headerFormat");
		accumulator.writeString("");
		accumulator.writeEndObject();
	}
}
