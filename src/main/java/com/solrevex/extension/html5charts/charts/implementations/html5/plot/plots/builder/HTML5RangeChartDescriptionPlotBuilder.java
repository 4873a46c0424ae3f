package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.configuration.common.Stepping;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.RangeValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Implementation of a HTML5 Builder for HighCharts range plots.
 * <p>
 * Subclasses can change details like the stepping by overriding {@link #getStep()}.
 */
public class HTML5RangeChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Default name for a range series.
	 */
	private static final String RANGE_SERIES_NAME = "Range";

	/**
	 * Per-run state: initializeBuilder resets it, the row consumer fills rangeList and categories,
	 * and the write methods read it.
	 */
	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;
	private List<RangeValues> rangeList;
	private ChartDataColumn xColumn;
	private ChartDataColumn lowerBoundColumn;
	private ChartDataColumn upperBoundColumn;
	private ChartDataColumn relativeToColumn;
	private List<String> categories;
	private long rowCounter;

	@Override
	public void initializeBuilder(ChartConfiguration configuration, final ChartPlotConfiguration plotConfig,
	                              final ChartData data) throws ChartConfigurationException {
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;
		// Fresh lists and a zero counter, so data from an earlier initialization never leaks into
		// this run.
		this.rangeList = new ArrayList<>();
		this.categories = new ArrayList<>();
		this.lowerBoundColumn = null;
		this.upperBoundColumn = null;
		this.relativeToColumn = null;
		this.xColumn = null;
		this.rowCounter = 0;

		// Init all plot specific columns that are selected by the user already here, so that we
		// don't have to search for them every round in the data consumer:
		if (ChartConfigUtilities.INSTANCE.isXAxisColumnSet(this.chartConfig)) {
			this.xColumn = data.getColumn(this.chartConfig.getXAxisConfiguration().getColumn());
		}

		// check that all (optional) configured columns are available:
		String columnName = plotConfig.getAdditionalColumns().get("lower_bound");
		// Bound and relative_to columns are optional; only a name that is set but not found in the
		// data is rejected.
		if (ChartConfigUtilities.INSTANCE.isValueSet(columnName)) {
			if (data.getColumn(columnName) == null) {
				throw new ChartConfigurationException("column_missing.range.lower_bound", columnName);
			}
		}
		columnName = plotConfig.getAdditionalColumns().get("upper_bound");
		if (ChartConfigUtilities.INSTANCE.isValueSet(columnName)) {
			if (data.getColumn(columnName) == null) {
				throw new ChartConfigurationException("column_missing.range.upper_bound", columnName);
			}
		}
		columnName = plotConfig.getAdditionalColumns().get("relative_to");
		if (ChartConfigUtilities.INSTANCE.isValueSet(columnName)) {
			if (data.getColumn(columnName) == null) {
				throw new ChartConfigurationException("column_missing.range.relative_to", columnName);
			}
		}

		// Every configured name is known to resolve at this point; the consumer and writePlot
		// treat a null field as "not configured" and skip that value.
		this.lowerBoundColumn = data.getColumn(plotConfig.getAdditionalColumns().get("lower_bound"));
		this.upperBoundColumn = data.getColumn(plotConfig.getAdditionalColumns().get("upper_bound"));
		this.relativeToColumn = data.getColumn(plotConfig.getAdditionalColumns().get("relative_to"));
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			RangeValues rangeValue = new RangeValues();

			if (xColumn != null) {
				// For a nominal x column the row adds one category and one range entry, so
				// category index n always belongs to rangeList entry n; this is why rangeList is
				// never sorted in the nominal case.
				if (xColumn.isNominal()) {
					categories.add(row.getValueAsString(xColumn));
				} else {
					rangeValue.setX(row.getValue(xColumn));
				}
			} else {
				// no x column defined, use running index:
				rangeValue.setX(rowCounter);
			}
			if (lowerBoundColumn != null) {
				rangeValue.setLowerBound(row.getValue(this.lowerBoundColumn));
			}
			if (upperBoundColumn != null) {
				rangeValue.setUpperBound(row.getValue(this.upperBoundColumn));
			}
			if (relativeToColumn != null) {
				rangeValue.setRelativeTo(row.getValue(this.relativeToColumn));
			}

			// Every row is kept, including rows with missing x; those are filtered only when the
			// plot is written.
			rangeList.add(rangeValue);

			// note that we are counting even rows with missing values in x:
			this.rowCounter++;
		};
	}

	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor
			progressMonitor) throws ChartGenerationException {
		try {

			//============== write default attributes
			accumulator.writeFieldName("type");
			accumulator.writeString(getHighChartsType());

			// Step step plot
			Stepping step = getStep();
			// NONE is the default, so the "step" field is left out of the JSON entirely.
			if (step != Stepping.NONE) {
				// only write step option if it is not default/none
				accumulator.writeFieldName("step");
				// The JSON value is the enum constant's name in lower case.
				accumulator.writeString(step.name().toLowerCase());
			}

			//============== get and write plot style
			HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
					plotConfig.getStyleConfiguration(), plotConfig, plotIndex, 0);

			//============== write plot axis reference
			HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

			// set the name for the plot. If no name is available, hide the series from the legend
			String name = getYAxisDescription(); // use name of y axis (or null) for the whole series
			// The name exists only when both bound columns are set, for example "min - max";
			// otherwise the series is kept out of the legend.
			if (name != null) {
				accumulator.writeFieldName("name");
				accumulator.writeString(name);
			} else {
				accumulator.writeFieldName("showInLegend");
				accumulator.writeBoolean(false);
			}

			// do not highlight on hover over the area:
			accumulator.writeFieldName("states");
			// Writes states: { hover: { lineWidthPlus: 0 } } so the line does not get wider on
			// hover.
			accumulator.writeStartObject();
			accumulator.writeFieldName("hover");
			accumulator.writeStartObject();
			accumulator.writeFieldName("lineWidthPlus");
			accumulator.writeNumber(0);
			accumulator.writeEndObject();
			accumulator.writeEndObject();

			//============== get and save the data points
			accumulator.writeFieldName("data");
			accumulator.writeStartArray();
			// Counts only the points actually written, so skipped rows do not advance the progress
			// index.
			int i = 0;

			// If a column for the x-Axis is defined but no categories, we do X sorting here:
			if (xColumn != null && !xColumn.isNominal()) {
				// Sorts the shared list in place. The boxed Double ordering places NaN after every
				// number, so rows with missing x move to the end and are skipped below.
				rangeList.sort(Comparator.comparing(RangeValues::getX));
			}

			for (RangeValues value : rangeList) {
				// in case of non-nominal x-Axis column, do not write ranges where x-values are missing:
				if (xColumn == null || xColumn.isNominal() || !Double.isNaN(value.getX())) {
					accumulator.writeStartArray();

					// Point layout is [x, low, high] for numeric or index x and [low, high] for
					// nominal x, where the position selects the category.
					if (xColumn == null || !xColumn.isNominal()) {
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getX());
					} // for a nominal x column the category index is implicit

					// relative to value defined?
					if (relativeToColumn != null) {
						// With relative_to the bounds are distances from the reference. For
						// example, relativeTo 10, lower 2 and upper 3 give the range [8, 13].
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getRelativeTo() - value
								.getLowerBound());
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getRelativeTo() + value
								.getUpperBound());
					} else {
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getLowerBound());
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, value.getUpperBound());
					}
					accumulator.writeEndArray();

					// update progress:
					checkProgressMonitor(progressMonitor, i++, 1, 1);
				}
			}
			accumulator.writeEndArray();
		} catch (IOException e) {
			// Any write failure becomes a ChartGenerationException tagged with the plot type.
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
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig
					.getTypeSpecificConfiguration());

			accumulator.writeEndObject();
		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writeXAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// write categories (if needed)
			if (xColumn != null) {
				if (xColumn.isNominal()) {
					HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, this.chartConfig, this.categories);
				}
			}

		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.modification.x_axis", e, plotConfig.getPlotType());
		}
	}

	@Override
	public RegularAxisType getXAxisType() {
		// Falls back to LINEAR_AUTO when no axis type is derived from the x column.
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(xColumn).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public RegularAxisType getYAxisType() {
		// For range plots we always assume linear scaled y axis:
		return RegularAxisType.LINEAR;
	}

	@Override
	public String getXAxisDescription() {
		// range plots always derive their x axis, if linear or logarithmic, from the x column.
		// if time types are compatible with the x column, then the x values itself are the points in time
		// if the x column is nominal, then we interpret this x values as categories
		return this.xColumn != null ? this.xColumn.getName() : null;
	}

	@Override
	public String getYAxisDescription() {
		// if bounds columns defined, return description, otherwise null:
		if (this.lowerBoundColumn != null && this.upperBoundColumn != null) {
			// Joins both bound column names, for example "low - high". This is also used as the
			// series name in writePlot.
			return ( this.lowerBoundColumn.getName() + " - " + this.upperBoundColumn.getName() );
		}
		return null;
	}

	@Override
	protected Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		return Collections.emptyList();
	}

	@Override
	protected String getHighChartsType() {
		// here it is also possible to return the HC type dynamically
		return this.plotConfig.getPlotType();
	}

	/**
	 * Returns the "NONE" step setting by default; subclasses can override it to make use of stepping in the range plot.
	 * If any other step setting is returned here then a "step" field will be added to the chart JSON.
	 *
	 * @return step setting that will be applied by plotters for the plot
	 */
	protected Stepping getStep() {
		return Stepping.NONE;
	}

}
