/*
 * Turns chart rows into Highcharts scatter or bubble series JSON. initializeBuilder checks the
 * configuration and resolves the x, y, color and size columns. The row consumer then groups each
 * row's points into per-series lists, maps nominal values to category indices, and tracks x, y and
 * color ranges. writePlot, writePlotOptions, the axis and color axis writers and
 * getAdditionalJavaScripts all read that collected state. Calls must therefore run in order:
 * initializeBuilder, then the consumer over every row, then the writers.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.Aggregation;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.data.DataType;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartCreationAbortedException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.ScatterValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.exception.MathIllegalNumberException;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * This is the scatter chart description builder for HTML5 charts.
 *
 */
public class HTML5ScatterChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Row-count limit shared by several checks: numerical coloring is refused at this many rows or
	 * more, regression above it, the boost threshold is set to it, and the hover script is added
	 * only below it.
	 */
	private static final int ROW_THRESHOLD_COLOR_OR_SIZE = 5001;
	private static final String HEATMAP_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/heatmap.js";
	private static final String SCATTER_NUMERICAL_COLOR_RESOURCE =
			"/com/solrevex/extension/resources/html5/highcharts/plugins/numerical-color-scatter.js";
	private static final String BUBBLE_NUMERICAL_COLOR_RESOURCE =
			"/com/solrevex/extension/resources/html5/highcharts/plugins/numerical-color-bubble.js";

	/**
	 * Jitter base used when an axis is nominal or has a zero-width numeric range; it is multiplied
	 * by the configured jitter amount.
	 */
	private static final double JITTER_NOMINAL_BASE = 0.03d;
	/**
	 * Divides a numeric axis range to get its jitter base; for example, a range of 50 gives a base
	 * of 0.5.
	 */
	private static final double JITTER_RELATIVE_DIVISOR = 100d;

	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;

	/**
	 * Series name to its points; LinkedHashMap keeps series in first-seen order, which fixes their
	 * output order and the style index each one gets.
	 */
	private Map<String, List<ScatterValues>> scatterValues;

	private ChartDataColumn xColumn;
	private List<ChartDataColumn> yColumns;

	/**
	 * Distinct nominal values in first-seen order; a value's list index is the coordinate written
	 * for it.
	 */
	private List<String> xCategories;
	private List<String> yCategories;

	private ChartDataColumn colorColumn;
	private ChartDataColumn sizeColumn;

	/**
	 * True when the color column is nominal or date-time, so points are split into one series per
	 * color value instead of carrying a numeric color.
	 */
	private boolean hasNominalColorColumn;

	/**
	 * Number of rows consumed so far; used as the x value when no x column is set, and compared
	 * with the threshold when scripts are chosen.
	 */
	private long rowCounter;

	// Aggregators for ranges
	private NumericalAggregator colorMin;
	/**
	 * Running range of numeric color values, used for the color axis when no explicit min or max
	 * is configured.
	 */
	private NumericalAggregator colorMax;

	/**
	 * Running x and y ranges, fed only by numeric values; they size the jitter.
	 */
	private NumericalAggregator xMin;
	private NumericalAggregator xMax;
	private NumericalAggregator yMin;
	private NumericalAggregator yMax;

	@Override
	public void initializeBuilder(final ChartConfiguration configuration,
								  final ChartPlotConfiguration plotConfig,
								  final ChartData data) throws ChartConfigurationException {
		// Every field is reset here so that a reused builder starts with no series, categories or
		// ranges from an earlier run.
		this.chartConfig = configuration;
		this.plotConfig = plotConfig;

		// Set data structures
		this.scatterValues = new LinkedHashMap<>();
		this.rowCounter = 0L;

		this.xColumn = null;
		this.colorColumn = null;
		this.sizeColumn = null;

		this.xCategories = new ArrayList<>();
		this.yCategories = new ArrayList<>();

		// Create aggregators for ranges
		this.colorMin = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null);
		this.colorMax = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null);

		this.xMin = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null);
		this.xMax = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null);
		this.yMin = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null);
		this.yMax = HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null);

		// Parse data
		final String colorColName = plotConfig.getAdditionalColumns().get("color");
		// A color or bubble size column that is named but absent from the data is a configuration
		// error rather than being silently ignored.
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName) && data.getColumn(colorColName) == null) {
			throw new ChartConfigurationException("column_missing.color", colorColName);
		}
		final String bubbleSizeColName = plotConfig.getAdditionalColumns().get("bubble_size");
		if (ChartConfigUtilities.INSTANCE.isValueSet(bubbleSizeColName) && data.getColumn(bubbleSizeColName) == null) {
			throw new ChartConfigurationException("column_missing.scatter.size", bubbleSizeColName);
		}

		this.colorColumn = data.getColumn(colorColName);
		this.sizeColumn = data.getColumn(bubbleSizeColName);
		// Date-time color is handled like nominal color: each distinct string value becomes its
		// own series.
		this.hasNominalColorColumn = this.colorColumn != null
				&& (this.colorColumn.isNominal() || this.colorColumn.isDateTime());

		// Check if data can be used for numerical color
		if (data.size() >= ROW_THRESHOLD_COLOR_OR_SIZE && !isDataArrayPossible()) {
			// Numerical color needs per-point objects, which are refused at 5001 rows or more; the
			// message reports 5000 as the limit.
			throw new ChartConfigurationException("scatter.cannot_do_numerical_color", 5000);
		}

		// In case we have a regression interpolation, make sure we have the right amount of data
		final Object regressionInterpolationObject =
				plotConfig.getTypeSpecificConfiguration().getValue("regression_interpolation");
		// The setting may be any object, so it is turned into a string; "-" stands for no
		// regression.
		final String regressionInterpolation = regressionInterpolationObject != null ?
				String.valueOf(regressionInterpolationObject) :
				null;

		if (ChartConfigUtilities.INSTANCE.isValueSet(regressionInterpolation) &&
				!"-".equals(regressionInterpolation) &&
				data.size() > ROW_THRESHOLD_COLOR_OR_SIZE) {
			// Regression is refused only above the threshold, checked here before any rows are
			// read.
			throw new ChartConfigurationException("scatter.cannot_do_regression", 5000);
		}

		if (ChartConfigUtilities.INSTANCE.isXAxisColumnSet(chartConfig)) {
			this.xColumn = data.getColumn(chartConfig.getXAxisConfiguration().getColumn());
		}

		// Get y columns - only the first one is used if a color column is set
		final List<ChartDataColumn> listYCols = new ArrayList<>();
		DataType firstDataType = null;
		String firstDataTypeColName = null;
		// All y columns must share one data type. For example, numeric "a" followed by nominal "b"
		// throws, naming both columns.
		for (final String yColumnName : plotConfig.getColumns()) {
			final ChartDataColumn column = data.getColumn(yColumnName);
			if (firstDataType == null) {
				if (column.isNominal()) {
					firstDataType = DataType.NOMINAL;
				} else if (column.isNumerical()) {
					firstDataType = DataType.NUMERICAL;
				} else {
					firstDataType = DataType.DATE_TIME;
				}
				firstDataTypeColName = yColumnName;
			}

			if (column.getDataType() != firstDataType) {
				throw new ChartConfigurationException("column_wrong_type.mix", firstDataTypeColName, yColumnName);
			}

			listYCols.add(column);
		}

		// With a color column, only the first y column is kept: for y columns a and b plus a color
		// column, only a is plotted. This needs at least one y column.
		this.yColumns = this.colorColumn != null ? Collections.singletonList(listYCols.get(0)) : listYCols;
	}

	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			int nominalXIndex = -1;
			if (this.xColumn != null && this.xColumn.isNominal()) {
				final String nominalValue = row.getValueAsString(this.xColumn);
				// indexOf scans the list, so each row costs time linear in the number of distinct
				// x categories.
				nominalXIndex = this.xCategories.indexOf(nominalValue);
				if (nominalXIndex == -1) {
					this.xCategories.add(nominalValue);
					nominalXIndex = this.xCategories.size() - 1;
				}
			}

			for (final ChartDataColumn yCol : this.yColumns) {
				// Get Data Point Sub-Collection
				List<ScatterValues> list;
				if (this.colorColumn != null) {
					// Series key: the row's color string for nominal color; the color column's
					// name for numerical color, giving a single series; otherwise the y column's
					// name.
					list = this.scatterValues.computeIfAbsent(this.hasNominalColorColumn ?
							row.getValueAsString(this.colorColumn) :
							this.colorColumn.getName(), k -> new ArrayList<>());
				} else {
					list = this.scatterValues.computeIfAbsent(yCol.getName(), k -> new ArrayList<>());
				}

				// Create value holder
				final ScatterValues value = new ScatterValues();
				if (this.xColumn != null) {
					if (this.xColumn.isNominal()) {
						// Nominal x is stored as its category index, shared by every y column of
						// the row.
						value.setX(nominalXIndex);
					} else {
						final double xNumericalValue = row.getValue(this.xColumn);
						value.setX(xNumericalValue);

						// Update number range
						this.xMin.countDirectly(xNumericalValue);
						this.xMax.countDirectly(xNumericalValue);
					}
				} else {
					// Without an x column, the row index serves as x, so all y columns of one row
					// share the same x.
					value.setX(this.rowCounter);
				}

				if (yCol.isNominal()) {
					final String nominalValue = row.getValueAsString(yCol);
					int nominalYIndex = this.yCategories.indexOf(nominalValue);
					if (nominalYIndex == -1) {
						this.yCategories.add(nominalValue);
						nominalYIndex = this.yCategories.size() - 1;
					}
					// Nominal y values get category indices the same way x does, in one list
					// shared by all y columns.
					value.setY(nominalYIndex);
				} else {
					final double yNumericalValue = row.getValue(yCol);
					value.setY(yNumericalValue);

					// Update number range
					this.yMin.countDirectly(yNumericalValue);
					this.yMax.countDirectly(yNumericalValue);
				}

				if (this.sizeColumn != null) {
					value.setSize(row.getValue(this.sizeColumn));
				}

				if (this.colorColumn != null && !this.hasNominalColorColumn) {
					final double colVal = row.getValue(this.colorColumn);
					// Only numerical color values are stored per point; they also widen the range
					// used for the color axis.
					value.setColorValue(colVal);

					// Update color range
					this.colorMin.countDirectly(colVal);
					this.colorMax.countDirectly(colVal);
				}

				list.add(value);
			}

			// Incremented once per row, after all y columns, so it counts rows rather than points.
			this.rowCounter++;
		};
	}

	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex,
						  final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		try {
			// Write numerical values
			int counter = 0;
			for (final Map.Entry<String, List<ScatterValues>> series : this.scatterValues.entrySet()) {
				// The first series fills the object the caller already opened; each later one
				// closes the previous object and opens its own. The caller must close the last
				// one.
				if (counter > 0) {
					accumulator.writeEndObject();
					accumulator.writeStartObject();
				}

				// Sort scatter values according to x value
				final List<ScatterValues> scatterValuesList = series.getValue();
				// Sorts in place, changing the stored list; regression relies on this for
				// ascending x and for its first and last points.
				scatterValuesList.sort(Comparator.comparingDouble(ScatterValues::getX));

				final Object regressionInterpolationObject =
						this.plotConfig.getTypeSpecificConfiguration().getValue("regression_interpolation");
				final String regressionInterpolation = regressionInterpolationObject != null ?
						String.valueOf(regressionInterpolationObject) :
						null;
				// A regression line needs a setting other than "-", at least two points, a numeric
				// x or row-index x, and a numeric first y column.
				final boolean createRegressionLine = ChartConfigUtilities.INSTANCE.isValueSet(regressionInterpolation)
						&& !"-".equals(regressionInterpolation)
						&& scatterValuesList.size() > 1
						&& (this.xColumn == null || this.xColumn.isNumerical())
						&& this.yColumns.get(0).isNumerical();

				accumulator.writeFieldName("name");
				// Series names are cut to at most 30 characters.
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, series.getKey(), 30);

				accumulator.writeFieldName("type");
				accumulator.writeString(getHighChartsType());

				// Write turboThreshold
				accumulator.writeFieldName("turboThreshold");
				// In Highcharts a turboThreshold of 0 turns off the point-count check, so every
				// point can be written in any format.
				accumulator.writeNumber(0);

				// Write style configuration
				HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
						this.plotConfig.getStyleConfiguration(), this.plotConfig, plotIndex, counter);

				// Write axes
				HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, this.chartConfig, this.plotConfig);

				// Now write point data
				accumulator.writeFieldName("data");
				accumulator.writeStartArray();

				// The compact [x, y] or [x, y, size] form is used unless each point must carry a
				// numeric color value.
				if (isDataArrayPossible()) {
					// Write data as array of arrays
					int i = 0;
					for (final ScatterValues val : scatterValuesList) {
						// Check x and y - if either is NaN, ignore entry
						if (Double.isNaN(val.getX()) || Double.isNaN(val.getY())) {
							continue;
						}

						accumulator.writeStartArray();

						// Write the doubles
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getX());
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getY());

						if (this.sizeColumn != null) {
							HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getSize());
						}

						// The monitor total is doubled when a regression line follows, since that
						// line reports progress as well.
						accumulator.writeEndArray();

						// Check monitor
						checkProgressMonitor(progressMonitor, i++, 1,
								this.yColumns.size() * (createRegressionLine ? 2 : 1));
					}
				} else {
					// Write data as array of objects
					int i = 0;
					for (final ScatterValues val : scatterValuesList) {
						// Check x and y - if either is NaN, ignore entry
						if (Double.isNaN(val.getX()) || Double.isNaN(val.getY())) {
							continue;
						}

						accumulator.writeStartObject();

						accumulator.writeFieldName("x");
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getX());

						accumulator.writeFieldName("y");
						HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getY());

						if (this.sizeColumn != null) {
							accumulator.writeFieldName("z");
							HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getSize());
						}

						if (this.colorColumn != null && !this.hasNominalColorColumn) {
							// The color value goes under "bGC" for bubble series and "sGC" for
							// scatter series.
							accumulator.writeFieldName(this.sizeColumn != null ? "bGC" : "sGC");
							HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getColorValue());
						}

						accumulator.writeEndObject();

						// Check monitor
						checkProgressMonitor(progressMonitor, i++, 1,
								this.yColumns.size() * (createRegressionLine ? 2 : 1));
					}
				}

				accumulator.writeEndArray();

				// The regression series is written right after its scatter series, which the
				// ":previous" link depends on.
				if (createRegressionLine) {
					writeRegressionLine(accumulator, regressionInterpolation, plotIndex, counter, series,
							progressMonitor);
				}

				counter++;
			}
		} catch (final IOException e) {
			// I/O failures are reported as a generation failure for this plot type.
			throw new ChartGenerationException("generation_failure.plot", e, this.plotConfig.getPlotType());
		}
	}

	@Override
	public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
		try {
			// The options object is keyed by the series type, "bubble" or "scatter", as given by
			// getHighChartsType.
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();

			// Write min and max sizes
			accumulator.writeFieldName("minSize");
			accumulator.writeString("1%");

			accumulator.writeFieldName("maxSize");
			accumulator.writeString("5%");

			// Write animation limit
			accumulator.writeFieldName("animationLimit");
			accumulator.writeNumber(1001);

			accumulator.writeFieldName("boostThreshold");
			accumulator.writeNumber(ROW_THRESHOLD_COLOR_OR_SIZE);

			// Write jitter
			final Object jitterObject = this.plotConfig.getTypeSpecificConfiguration().getValue("jitter_amount");
			if (jitterObject != null) {
				int jitterAmount;
				try {
					// A jitter setting that is not an integer is treated as 0, which writes no
					// jitter.
					jitterAmount = Integer.parseInt(String.valueOf(jitterObject));
				} catch (final NumberFormatException e) {
					jitterAmount = 0;
				}

				double xJitterBaseValue = 0d;
				if (this.xColumn == null) {
					// Without an x column, x is the row index, so the base is fixed at 0.01.
					xJitterBaseValue = 1 / JITTER_RELATIVE_DIVISOR;
				} else if (this.xColumn.isNominal()) {
					xJitterBaseValue = JITTER_NOMINAL_BASE;
				} else {
					final double xMinValue = this.xMin.getAggregationValue();
					final double xMaxValue = this.xMax.getAggregationValue();

					if (!Double.isNaN(xMinValue) && !Double.isNaN(xMaxValue)) {
						// For example, x from 10 to 60 gives a base of 0.5; a jitter amount of 3
						// then writes x jitter 1.5.
						xJitterBaseValue = (xMaxValue - xMinValue) / JITTER_RELATIVE_DIVISOR;
					}

					// Equal min and max, or a range that stays unset as NaN, leaves 0, so the
					// nominal base is used instead.
					if (xJitterBaseValue == 0d) {
						xJitterBaseValue = JITTER_NOMINAL_BASE;
					}
				}

				double yJitterBaseValue = 0d;
				// Only the first y column's type decides the y base; numeric ranges cover all y
				// columns together.
				if (!this.yColumns.isEmpty() && this.yColumns.get(0).isNominal()) {
					yJitterBaseValue = JITTER_NOMINAL_BASE;
				} else {
					final double yMinValue = this.yMin.getAggregationValue();
					final double yMaxValue = this.yMax.getAggregationValue();

					if (!Double.isNaN(yMinValue) && !Double.isNaN(yMaxValue)) {
						yJitterBaseValue = (yMaxValue - yMinValue) / JITTER_RELATIVE_DIVISOR;
					}

					if (yJitterBaseValue == 0d) {
						yJitterBaseValue = JITTER_NOMINAL_BASE;
					}
				}


				// Jitter is written only for a positive amount, so 0 or a negative value leaves it
				// off.
				if (jitterAmount > 0) {
					accumulator.writeFieldName("jitter");
					accumulator.writeStartObject();

					accumulator.writeFieldName("x");
					accumulator.writeNumber(jitterAmount * xJitterBaseValue);

					accumulator.writeFieldName("y");
					accumulator.writeNumber(jitterAmount * yJitterBaseValue);

					accumulator.writeEndObject();
				}
			}

			// Write custom tool tip
			writeCustomTooltip(accumulator);

			// Options from the type-specific configuration are added after the built-in ones
			// inside the same object.
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					this.plotConfig.getTypeSpecificConfiguration());

			accumulator.writeEndObject();
		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, this.plotConfig.getPlotType());
		}
	}


	@Override
	public void writeXAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
		// Write category labels for nominal axes
		writeCategories(accumulator, this.xCategories);
	}

	@Override
	public void writeYAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
		// Write category labels for nominal axes
		writeCategories(accumulator, this.yCategories);
	}

	@Override
	public RegularAxisType getXAxisType() {
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(this.xColumn).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public RegularAxisType getYAxisType() {
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(this.yColumns.get(0)).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public String getXAxisDescription() {
		return this.xColumn != null ? this.xColumn.getName() : null;
	}

	@Override
	public String getYAxisDescription() {
		return HTML5ChartGenerationUtilities.INSTANCE.getAxisDescriptionForColumns(this.yColumns);
	}


	@Override
	public void writeColorAxis(final JsonGenerator accumulator) throws ChartGenerationException {
		// A color axis is written only for numerical color; nominal color uses separate series.
		if (this.colorColumn == null || this.hasNominalColorColumn) {
			return;
		}

		try {
			// Write min / max
			accumulator.writeFieldName("min");
			// An explicit min or max from the color axis configuration wins over the value
			// collected from the data.
			if (this.chartConfig.getColorAxisConfiguration().getMinValue() != null) {
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator,
						this.chartConfig.getColorAxisConfiguration().getMinValue());
			} else {
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator,
						this.colorMin.getAggregationValue());
			}

			accumulator.writeFieldName("max");
			if (this.chartConfig.getColorAxisConfiguration().getMaxValue() != null) {
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator,
						this.chartConfig.getColorAxisConfiguration().getMaxValue());
			} else {
				HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator,
						this.colorMax.getAggregationValue());
			}

			accumulator.writeFieldName("gridLineWidth");
			accumulator.writeNumber(0);
		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.write.color_axis", e, this.plotConfig.getPlotType());
		}
	}

	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		final List<HTML5AdditionalScripts> scripts = new ArrayList<>();

		// Check if we need to show heat-map
		if (this.colorColumn != null && !this.hasNominalColorColumn) {
			// Numerical color needs the heatmap module plus the plugin that matches the series
			// type.
			scripts.add(new HTML5AdditionalScripts(
					HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(HEATMAP_JS_RESOURCE)));
			scripts.add(new HTML5AdditionalScripts(
					HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(this.sizeColumn != null ?
							// Bubble
							BUBBLE_NUMERICAL_COLOR_RESOURCE :
							// Scatter
							SCATTER_NUMERICAL_COLOR_RESOURCE)));
		} else {
			// Without numerical color, hover highlighting is added only for at most 5000 rows, so
			// this must run after all rows are consumed.
			if (this.rowCounter < ROW_THRESHOLD_COLOR_OR_SIZE) {
				scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(
						"/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
			}
		}

		return scripts;
	}

	@Override
	protected String getHighChartsType() {
		// A size column switches the series to bubble; the size is written as the third value or
		// as "z".
		return this.sizeColumn != null ? "bubble" : "scatter";
	}

	/**
	 * Writes the custom tool tip
	 *
	 * @param accumulator
	 * 		the accumulator
	 */
	private void writeCustomTooltip(final JsonGenerator accumulator) throws IOException {
		// The point format is built here with prefix and suffix inside it, and the separate
		// valuePrefix and valueSuffix are written blank.
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();

		// We have to manually write the "point format" for x, y, and maybe size
		// Use AS many info as possible from chart configuration
		final ChartTooltipConfiguration tooltipConfig = this.chartConfig.getTooltipConfiguration();
		final Integer valueDecimals = tooltipConfig.getValueDecimals();
		final String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
		final String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";

		String pointX;
		String pointY;
		String pointSize;
		// With valueDecimals 2 and prefix "$", a numeric x becomes "${point.x:,.2f}".
		if (valueDecimals != null) {
			if (this.xColumn != null && this.xColumn.isNumerical()) {
				pointX = prefix + "{point.x:,." + valueDecimals + "f}" + suffix;
			} else {
				// Nominal x shows the category label; with no x column, the row index shows via
				// "{point.x:,f}".
				pointX = this.xColumn != null ? "{point.category}" : "{point.x:,f}";
			}

			if (this.yColumns.get(0).isNumerical()) {
				pointY = prefix + "{point.y:." + valueDecimals + "f}" + suffix;
			} else {
				pointY = prefix + "{point.y:." + valueDecimals + "f}" + suffix;
			}

			pointSize = this.sizeColumn != null ? "{point.z:." + valueDecimals + "f}" : "";
		} else {
			if (this.xColumn != null && this.xColumn.isNumerical()) {
				pointX = prefix + "{point.x:,f}" + suffix;
			} else {
				pointX = this.xColumn != null ? "{point.category}" : "{point.x:,f}";
			}

			if (this.yColumns.get(0).isNumerical()) {
				pointY = prefix + "{point.y}" + suffix;
			} else {
				pointY = prefix + "{point.y}" + suffix;
			}

			pointSize = this.sizeColumn != null ? "{point.z}" : "";
		}

		// For example: "X: <b>{point.x:,f}</b>, Y: <b>{point.y}</b>", with ", Size:
		// <b>{point.z}</b>" appended for bubbles.
		String tooltipString = "X: <b>" + pointX + "</b>, Y: <b>" + pointY + "</b>";
		if (this.sizeColumn != null) {
			tooltipString += ", Size: <b>" + pointSize + "</b>";
		}

		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(tooltipString);

		accumulator.writeFieldName("valuePrefix");
		accumulator.writeString("");

		accumulator.writeFieldName("valueSuffix");
		accumulator.writeString("");


		accumulator.writeEndObject();
	}

	/**
	 * Writes the category labels for nominal axes.
	 */
	private void writeCategories(final JsonGenerator accumulator, final List<String> categories)
			throws ChartGenerationException {
		// An empty list means the axis had no nominal values, so no category labels are written.
		if (categories.isEmpty()) {
			return;
		}

		try {
			HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, this.chartConfig, categories);
		} catch (final IOException e) {
			throw new ChartGenerationException("generation_failure.write.add_category_values", e,
					this.plotConfig.getPlotType());
		}
	}

	/**
	 * Writes the regression series for one scatter series: a smoothed spline for "loess",
	 * otherwise a two-point linear fit. The caller has left the scatter series object open; it is
	 * closed here and a new one opened, which the caller later closes.
	 */
	private void writeRegressionLine(final JsonGenerator accumulator, final String regressionInterpolation,
									 final int seriesIndex, final int counter,
									 final Map.Entry<String, List<ScatterValues>> series,
									 final ChartProgressMonitor progressMonitor)
			throws ChartCreationAbortedException, IOException {
		final List<ScatterValues> scatterValuesList = series.getValue();

		// Any value other than "loess" produces a linear regression.
		final boolean isLoess = "loess".equals(regressionInterpolation);
		// Regression line
		accumulator.writeEndObject();
		accumulator.writeStartObject();

		final String seriesType = isLoess ? "spline" : "line";
		accumulator.writeFieldName("type");
		accumulator.writeString(seriesType);

		accumulator.writeFieldName("name");
		HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator,
				I18N.getGUILabel("persistent_charts.chart.regression.label") + " (" + regressionInterpolation +
						") " + series.getKey(), 50);

		HTML5ChartGenerationUtilities.INSTANCE
				.writePlotStyleConfiguration(accumulator, this.plotConfig.getStyleConfiguration(), null, seriesIndex,
						counter);

		accumulator.writeFieldName("linkedTo");
		// In Highcharts, ":previous" links this series to the scatter series written just before
		// it.
		accumulator.writeString(":previous");

		// Now write point data as arrays
		accumulator.writeFieldName("data");
		accumulator.writeStartArray();

		Double regressionX = null;
		Double regressionY = null;
		try {
			final List<Double> xList = new ArrayList<>();
			final List<Double> yList = new ArrayList<>();

			// Loess needs distinct x values
			final HashSet<Double> distinctX = new HashSet<>();

			for (final ScatterValues val : scatterValuesList) {
				final double x = val.getX();
				final double y = val.getY();

				// Because the list is sorted, keeping only the first point for each x makes x
				// strictly increasing, as LoessInterpolator needs. For example, x values 1, 1, 2
				// keep the first point at 1 and the point at 2.
				if (Double.isNaN(x) || Double.isNaN(y) || isLoess && distinctX.contains(x)) {
					continue;
				}

				// Add x and y to our lists
				distinctX.add(x);

				xList.add(x);
				yList.add(y);
			}

			final int arrayLength = xList.size();
			final double[] xValues = new double[arrayLength];
			final double[] yValues = new double[arrayLength];

			// Copy the values into arrays
			for (int i = 0; i < arrayLength; i++) {
				xValues[i] = xList.get(i);
				yValues[i] = yList.get(i);
			}

			// Loess writes one smoothed point for each kept x, so the line follows the data rather
			// than a single slope.
			if (isLoess) {
				// Now smooth data
				final double[] interpolationValues = arrayLength > 0 ?
						new LoessInterpolator().smooth(xValues, yValues) :
						new double[0];

				for (int j = 0; j < arrayLength; j++) {
					accumulator.writeStartArray();
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, xValues[j]);
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, interpolationValues[j]);
					accumulator.writeEndArray();

					// Check monitor
					checkProgressMonitor(progressMonitor, j, 1, 2 * this.yColumns.size());
				}
			} else {
				// The linear branch loads (x, y) pairs into the layout that
				// SimpleRegression.addData takes.
				final double[][] regressionInput = new double[arrayLength][2];
				for (int i = 0; i < arrayLength; i++) {
					regressionInput[i][0] = xValues[i];
					regressionInput[i][1] = yValues[i];

					// Check monitor
					checkProgressMonitor(progressMonitor, i, 1, 2 * this.yColumns.size());
				}

				// With no valid points, no regression is fitted and the data array stays empty.
				if (arrayLength > 0) {
					// Create regression and write data values
					final SimpleRegression regression = new SimpleRegression();
					// SimpleRegression is fitted by least squares; slope and intercept are kept
					// for the tooltip footer.
					regression.addData(regressionInput);

					// Save slope and intercept
					regressionX = regression.getSlope();
					regressionY = regression.getIntercept();

					// Create points for the beginning and end of the series. Tooltip adds additional info.
					accumulator.writeStartArray();
					// Since x is sorted, the first and last points span the data's x range, and
					// two points are enough to draw a straight line.
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, xValues[0]);
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, regression.predict(xValues[0]));
					accumulator.writeEndArray();

					accumulator.writeStartArray();
					HTML5ChartGenerationUtilities.INSTANCE
							.writeDoubleOrNull(accumulator, xValues[arrayLength - 1]);
					HTML5ChartGenerationUtilities.INSTANCE
							.writeDoubleOrNull(accumulator, regression.predict(xValues[arrayLength - 1]));
					accumulator.writeEndArray();
				}
			}
		} catch (final MathIllegalNumberException e) {
			// A math failure, such as too few points for loess, is only logged. Points already
			// written stay, and the array is still closed.
			LogService.getRoot().log(Level.WARNING, "Could not create regression interpolation for '"
					+ series.getKey() + "'. Probably not enough data points available.");
			// Do nothing, since we just do not write the data array
		}

		accumulator.writeEndArray();

		// Now write slope and intercept if possible
		if (regressionX != null && regressionY != null) {
			// regY is written as an absolute value because the footer puts in the sign; an
			// intercept of -3 appears as "- 3".
			accumulator.writeFieldName("regX");
			HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, regressionX);

			accumulator.writeFieldName("regY");
			HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, Math.abs(regressionY));
		}

		// Add tool tip point format
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();

		// Write tool tip
		final Integer valueDecimals = this.chartConfig.getTooltipConfiguration().getValueDecimals();

		// Regression tooltips use comma-grouped decimals when valueDecimals is set, and raw values
		// otherwise.
		final String pointX = valueDecimals != null ? "{point.x:,." + valueDecimals + "f}" : "{point.x}";
		final String pointY = valueDecimals != null ? "{point.y:,." + valueDecimals + "f}" : "{point.y}";
		final String bodyTooltip = "X: <b>" + pointX + "</b>, Y: <b>" + pointY + "</b><br/>";

		accumulator.writeFieldName("headerFormat");
		accumulator.writeString("<span style=\"color:{point.color}\">●</span> {series.name}<br/>");
		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(bodyTooltip);

		if (regressionX != null && regressionY != null) {
			final String xFormat = valueDecimals != null ?
					"{point.series.userOptions.regX:,." + valueDecimals + "f}" :
					"{point.series.userOptions.regX}";
			final String yFormat = valueDecimals != null ?
					"{point.series.userOptions.regY:,." + valueDecimals + "f}" :
					"{point.series.userOptions.regY}";

			// For slope 2 and intercept -3 the footer shows "2x - 3"; for intercept 3 it shows "2x
			// + 3".
			final String footerTooltip = xFormat + "x" + (regressionY < 0d ? " - " : " + ") + yFormat;

			accumulator.writeFieldName("footerFormat");
			accumulator.writeString(I18N.getGUILabel("persistent_charts.chart.scatter.lin_reg_function.label") + ": "
					+ footerTooltip + "");
		}

		accumulator.writeEndObject();
	}

	/**
	 * The compact array form works only when no point needs a numeric color value.
	 */
	private boolean isDataArrayPossible() {
		return this.colorColumn == null || this.hasNominalColorColumn;
	}

}
