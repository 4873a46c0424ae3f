/*
 * Turns one or more numeric or date-time columns into histogram series for a column chart,
 * optionally split into one series per value of a grouping column. initializeBuilder validates the
 * configuration, resets the collection maps and sets the bin count. The row consumer then collects
 * each series' raw values along with their running minimum and maximum. writePlot bins those
 * values and writes each series as JSON, so it must run after the rows have been consumed. Every
 * series shares one bin width, derived from the overall range and the bin count, but starts its
 * bins at its own minimum.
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
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.HistogramBin;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.operator.preprocessing.transformation.aggregation.NumericalAggregator;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Builder for histogram charts.
 */
public class HTML5HistogramChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	private static final String COLUMN_NAME_SEPARATOR = "|";
	/**
	 * Upper bound on distinct grouping values; more than this makes initializeBuilder fail.
	 */
	private static final int MAX_DIFFERENT_GROUPS = 20;

	private ChartConfiguration chartConfig;
	private ChartPlotConfiguration plotConfig;
	/**
	 * Row count of the data; presizes each per-series value list and scales the progress interval
	 * in writePlot.
	 */
	private int dataSize;
	/**
	 * Columns whose values are binned: only the first configured column when grouping, otherwise
	 * every configured column.
	 */
	private List<ChartDataColumn> relevantColumns;
	private ChartDataColumn colorColumn;

	/**
	 * Bin lists per series key, filled in writePlot in the order the keys were first met by the
	 * row consumer, which is also the output order of the series.
	 */
	private Map<String, List<HistogramBin>> bins;

	private int binNumber;
	/**
	 * Width shared by every series; writePlot computes it before building any bin list, since
	 * createBinList divides by it.
	 */
	private BigDecimal binWidth;

	/**
	 * Keyed by column name, or by column name, separator and group value when grouping; valueMap
	 * uses the same keys.
	 */
	private Map<String, NumericalAggregator> minAggregators;
	private Map<String, NumericalAggregator> maxAggregators;
	private Map<String, List<Double>> valueMap;

	private boolean isDateTimeHistogram;

	/**
	 * Reads the group column and bin count from the plot configuration and checks column
	 * existence, types and group cardinality, throwing ChartConfigurationException on the first
	 * violation.
	 */
	@Override
	public void initializeBuilder(final ChartConfiguration configuration,
			final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
		this.dataSize = data.size();
		this.relevantColumns = new ArrayList<>();
		this.minAggregators = new LinkedHashMap<>();
		this.maxAggregators = new LinkedHashMap<>();
		this.valueMap = new LinkedHashMap<>();

		this.chartConfig = configuration;
		this.plotConfig = plotConfig;
		this.colorColumn = null;
		this.bins = new LinkedHashMap<>();
		this.binNumber = 10;
		this.isDateTimeHistogram = false;

		final String colorColName = plotConfig.getAdditionalColumns().get("group");
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
			// The group column must exist and be non-numerical; only then is it used as
			// colorColumn below.
			if (data.getColumn(colorColName) == null) {
				throw new ChartConfigurationException("column_missing.color", colorColName);
			}
			if (data.getColumn(colorColName).isNumerical()) {
				throw new ChartConfigurationException("column_wrong_type.color.numerical", colorColName);
			}

		}

		final Object binObject = plotConfig.getTypeSpecificConfiguration().getValue("histogram_bin_number");
		// Default bin count is the square root of the row count, floored and at least 1, e.g. 150
		// rows give 12. A parsable positive "histogram_bin_number" replaces it; any other value
		// keeps the default.
		this.binNumber = (int) Math.max(1, Math.sqrt((double) data.size()));
		if (binObject != null) {
			final String binNumberString = String.valueOf(binObject);
			try {
				final int parsedBinNumber = Integer.parseInt(binNumberString);
				if (parsedBinNumber > 0) {
					binNumber = parsedBinNumber;
				}
			} catch (NumberFormatException e) {
			}
		}

		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
			colorColumn = data.getColumn(plotConfig.getAdditionalColumns().get("group"));

			// With a group column only the first configured column is binned; further configured
			// columns are not collected, though the type check below still covers them.
			final String colName = plotConfig.getColumns().get(0);
			final ChartDataColumn col = data.getColumn(colName);
			this.relevantColumns.add(col);
			// Nominal columns use their precomputed distinct count; other types are counted row by
			// row as strings, failing as soon as a 21st distinct value appears.
			if (colorColumn.isNominal()) {
				if (colorColumn.getStatistics().getDistinctNominalValueCount() > MAX_DIFFERENT_GROUPS) {
					throw new ChartConfigurationException("column_too_many_values.color", colorColName,
							MAX_DIFFERENT_GROUPS);
				}
			} else {
				final Map<String, AtomicInteger> countMap = new HashMap<>();
				for (int i = 0; i < data.size(); i++) {
					final ChartDataRow row = data.getRow(i);
					final String colorGroup = row.getValueAsString(colorColumn);
					countMap.computeIfAbsent(colorGroup, (s) -> new AtomicInteger(0)).incrementAndGet();
					if (countMap.size() > MAX_DIFFERENT_GROUPS) {
						throw new ChartConfigurationException("column_too_many_values.color", colorColName,
								MAX_DIFFERENT_GROUPS);
					}
				}
			}
		} else {
			for (final String colName : this.plotConfig.getColumns()) {
				relevantColumns.add(data.getColumn(colName));
			}
		}

		DataType firstDataType = null;
		String firstDataTypeColName = null;
		// The first column fixes the expected type: numerical if it is numerical, otherwise
		// date-time. A later column of the other of these two types raises num_and_date, any other
		// mismatch raises mix, and a first column that is neither numerical nor date-time fails
		// the mix check against itself.
		for (final String yColumnName : plotConfig.getColumns()) {
			final ChartDataColumn column = data.getColumn(yColumnName);
			if (firstDataType == null) {
				if (column.isNumerical()) {
					firstDataType = DataType.NUMERICAL;
				} else {
					firstDataType = DataType.DATE_TIME;
				}
				firstDataTypeColName = yColumnName;
			}
			if (column.getDataType() == DataType.NUMERICAL && firstDataType == DataType.DATE_TIME
					|| column.getDataType() == DataType.DATE_TIME && firstDataType == DataType.NUMERICAL) {
				throw new ChartConfigurationException("column_wrong_type.num_and_date", firstDataTypeColName,
						yColumnName);
			}
			if (column.getDataType() != firstDataType) {
				throw new ChartConfigurationException("column_wrong_type.mix", firstDataTypeColName,
						yColumnName);
			}
		}
		// Taken from the first relevant column, which the loop above has tied to the type of every
		// configured column.
		this.isDateTimeHistogram = this.relevantColumns.get(0).getDataType() == DataType.DATE_TIME;
	}

	/**
	 * Each row adds one value per relevant column, or one value to its group's series when
	 * grouping. The minimum and maximum aggregators and the value list for a key are created on
	 * first use, so keys keep the order they are first seen.
	 */
	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		return row -> {
			if (colorColumn != null) {
				final String colName = plotConfig.getColumns().get(0);
				final String colorGroup = row.getValueAsString(colorColumn);
				// This separator must match COLUMN_NAME_SEPARATOR, since the series name is cut
				// from the key after the column name and that separator.
				final String key = colName + "|" + colorGroup;
				final ChartDataColumn col = relevantColumns.get(0);
				// Date-time columns are also read through getValue as a double, so they are binned
				// on that numeric scale.
				double value = row.getValue(col);
				minAggregators.computeIfAbsent(key, (s) -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null)).countDirectly(value);
				maxAggregators.computeIfAbsent(key, (s) -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null)).countDirectly(value);
				valueMap.computeIfAbsent(key, (s) -> new ArrayList<>(dataSize)).add(value);
			} else {
				for (final ChartDataColumn regColumn : relevantColumns) {
					final String key = regColumn.getName();
					double value = row.getValue(regColumn);
					minAggregators.computeIfAbsent(key, (s) -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MINIMUM, null)).countDirectly(value);
					maxAggregators.computeIfAbsent(key, (s) -> HTML5ChartGenerationUtilities.INSTANCE.createNumericalAggregator(Aggregation.MAXIMUM, null)).countDirectly(value);
					valueMap.computeIfAbsent(key, (s) -> new ArrayList<>(dataSize)).add(value);
				}
			}
		};
	}

	/**
	 * Bins the collected values and writes one series object per key. The caller must open the
	 * first series object and close the last one, because from the second series on this method
	 * ends the previous object and starts a new one.
	 */
	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor)
			throws ChartGenerationException {
		try {
			// Overall range across every series; any NaN minimum or maximum aborts with
			// histogram.min_max_nan.
			double globalMin = Double.MAX_VALUE;
			double globalMax = -Double.MAX_VALUE;
			for (final Map.Entry<String, NumericalAggregator> minEntry : minAggregators.entrySet()) {
				double minVal = minEntry.getValue().getAggregationValue();
				if (Double.isNaN(minVal)) {
					throw new ChartGenerationException("histogram.min_max_nan");
				}
				if (globalMin > minVal) {
					globalMin = minVal;
				}
			}

			for (final Map.Entry<String, NumericalAggregator> maxEntry : maxAggregators.entrySet()) {
				double maxVal = maxEntry.getValue().getAggregationValue();
				if (Double.isNaN(maxVal)) {
					throw new ChartGenerationException("histogram.min_max_nan");
				}
				if (globalMax < maxVal) {
					globalMax = maxVal;
				}
			}

			if(Double.isNaN(globalMin) || Double.isNaN(globalMax)){
				throw new ChartGenerationException("histogram.min_max_nan");
			}


			// Example: an overall min of 0, max of 100 and 10 bins give a width of 10. Equal min
			// and max give a width of 0, which createBinList handles. Scale 25 with HALF_UP keeps
			// widths such as 1 / 3 precise.
			final BigDecimal diff = BigDecimal.valueOf(globalMax).subtract(BigDecimal.valueOf(globalMin));
			this.binWidth = diff.divide(BigDecimal.valueOf(binNumber), 25, RoundingMode.HALF_UP);
			// Each series builds its bins from its own minimum and maximum but the shared width,
			// so series with different ranges get equal bar widths yet may start at different
			// positions. A value is counted only in the first bin whose isInBin accepts it.
			for ( final Map.Entry<String, List<Double>> entry : valueMap.entrySet()) {
				final String key = entry.getKey();
				bins.put(key, createBinList(minAggregators.get(key).getAggregationValue(),
						this.maxAggregators.get(key).getAggregationValue()));
				int i = 0;
				for (double value : entry.getValue()) {
					checkProgressMonitor(progressMonitor, i++, 1, relevantColumns.size());
					for (final HistogramBin bin : bins.get(key)) {
						if (bin.isInBin(value)) {
							bin.incrementCount();
							break;
						}
					}
				}
			}
			//Clear references from the column to the list of double values
			valueMap.clear();

			// Index of the current series; it controls when objects are split and is passed as the
			// series index to the style writer.
			int counter = 0;
			int seriesCount = bins.size();
			for (final Map.Entry<String, List<HistogramBin>> entry : bins.entrySet()) {
				if (counter > 0) {
					accumulator.writeEndObject();
					accumulator.writeStartObject();
				}

				accumulator.writeFieldName("name");
				// Grouped keys lose the column name and the separator; ungrouped keys are the column
				// name, which becomes the name whole.
				String seriesName = colorColumn != null ? entry.getKey().substring(plotConfig.getColumns().get(0).length() + COLUMN_NAME_SEPARATOR.length()) : entry.getKey();
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, seriesName, 30);

				accumulator.writeFieldName("type");
				accumulator.writeString(getHighChartsType());

				accumulator.writeFieldName("turboThreshold");
				accumulator.writeNumber(0);

				accumulator.writeFieldName("data");
				accumulator.writeStartArray();

				int i = 0;
				int binCount = entry.getValue().size();
				// Progress is checked at an interval of dataSize / stepSize in integer division.
				// For example, 1000 rows, 3 series and 12 bins give 1000 / 15 = 66, and grouping
				// doubles the step to 30, giving 33.
				int stepSize = colorColumn != null ? (seriesCount + binCount) * 2 :seriesCount + binCount ;

				for (final HistogramBin bin : entry.getValue()) {
					accumulator.writeStartObject();

					accumulator.writeFieldName("x");
					// x is the bin midpoint, e.g. a bin from 20 to 30 with width 10 sits at 25,
					// while x1 and x2 keep the bounds for the tooltip.
					accumulator.writeNumber(bin.getBinStart() + this.binWidth.doubleValue() / 2);

					accumulator.writeFieldName("x1");
					accumulator.writeNumber(bin.getBinStart());

					accumulator.writeFieldName("x2");
					accumulator.writeNumber(bin.getBinEnd());

					accumulator.writeFieldName("y");
					accumulator.writeNumber(bin.getCount());

					accumulator.writeEndObject();
					checkProgressMonitor(progressMonitor, i++, dataSize / stepSize, relevantColumns.size());
				}

				accumulator.writeEndArray();

				HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator,
						plotConfig.getStyleConfiguration(), plotConfig, plotIndex, counter);

				HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

				// A point range equal to the bin width, together with zero group padding and
				// grouping turned off, makes each column span its bin and lets the series overlay
				// at the same x. Point padding is 0 for several bins and 0.1 for a single bin.
				accumulator.writeFieldName("pointRange");
				accumulator.writeNumber(binWidth);

				accumulator.writeFieldName("pointPadding");
				if (binCount > 1) {
					accumulator.writeNumber(0);
				} else {
					accumulator.writeNumber(0.1);
				}

				accumulator.writeFieldName("groupPadding");
				accumulator.writeNumber(0);

				accumulator.writeFieldName("grouping");
				accumulator.writeBoolean(false);

				accumulator.writeFieldName("boostThreshold");
				accumulator.writeNumber(0);

				counter++;
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	/**
	 * Writes the column options object holding the custom tooltip, followed by any additional
	 * options from the type-specific configuration.
	 */
	@Override
	public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			writeCustomTooltip(accumulator, this.chartConfig);
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator,
					this.plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}


	/**
	 * Date-time only when the first relevant column is date-time, matching the tooltip's date
	 * pattern for the bin bounds.
	 */
	@Override
	public RegularAxisType getXAxisType() {
		return isDateTimeHistogram ? RegularAxisType.DATETIME : RegularAxisType.LINEAR;
	}


	@Override
	public RegularAxisType getYAxisType() {
		return RegularAxisType.LINEAR;
	}

	@Override
	public String getXAxisDescription() {
			return HTML5ChartGenerationUtilities.INSTANCE.getAxisDescriptionForColumns(relevantColumns);
	}

	@Override
	public String getYAxisDescription() {
		return I18N.getGUILabel("persistent_charts.chart.frequency.label");
	}


	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		return Arrays.asList(
				new HTML5AdditionalScripts(
						HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
	}

	@Override
	protected String getHighChartsType() {
		return "column";
	}


	/**
	 * Writes a Highcharts tooltip with an empty header whose point format shows the bin range, a
	 * colored marker, the series name and the bin count.
	 */
	private void writeCustomTooltip(final JsonGenerator accumulator, final ChartConfiguration chartConfig)
			throws IOException {
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();
		accumulator.writeFieldName("headerFormat");
		accumulator.writeString("");

		final ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();

		final String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
		final String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";
		final Integer decimals = tooltipConfig.getValueDecimals();

		String pointValueX1;
		String pointValueX2;

		// Date-time bounds use a fixed date-and-time pattern. Numeric bounds use a thousands
		// separator plus the configured decimals, e.g. 2 decimals give {point.x1:,.2f}.
		if (this.isDateTimeHistogram) {
			pointValueX1 = "{point.x1:%Y-%m-%d %H:%M:%S}";
			pointValueX2 = "{point.x2:%Y-%m-%d %H:%M:%S}";
		} else {
			pointValueX1 = decimals != null ? "{point.x1:,." + decimals + "f}" : "{point.x1:,.f}";
			pointValueX2 = decimals != null ? "{point.x2:,." + decimals + "f}" : "{point.x2:,.f}";
		}

		// Prefix and suffix wrap each bound separately, while the count is shown as an integer
		// with a thousands separator.
		final String pointX = prefix + pointValueX1 + suffix;
		final String pointX2 = prefix + pointValueX2 + suffix;
		final String pointY = "{point.y:,.0f}";

		final String tooltipString =
				"<span style=\"font-size: 10px\">" + pointX + " - " + pointX2 + "" + "</span><br/><span " + "style"
						+ "=\"color:{point.color}" + "\">" + "\u25CF" + "</span> " + I18N
						.getGUILabel("persistent_charts.chart.histogram.count.label") + "({series.name}): <b>"
						+ pointY + "</b><br/>";

		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(tooltipString);
		// Written empty because the prefix and suffix are already placed around both bounds in
		// pointFormat.
		accumulator.writeFieldName("valuePrefix");
		accumulator.writeString("");
		accumulator.writeFieldName("valueSuffix");
		accumulator.writeString("");

		accumulator.writeEndObject();
	}

	/**
	 * Builds consecutive bins of the shared width from min until max is covered. Example: min 20,
	 * max 55 and width 10 give 35 / 10 rounded up to 4 bins (20–30, 30–40, 40–50, 50–60), and only
	 * the last one is flagged by the third constructor argument. A series whose min equals its max
	 * while the width is nonzero divides to 0 and still gets one bin.
	 */
	private List<HistogramBin> createBinList(double min, double max) {
		final List<HistogramBin> binList = new ArrayList<>();

		BigDecimal binEnd = null;
		BigDecimal diff = BigDecimal.valueOf(max).subtract(BigDecimal.valueOf(min));
		int binCount;
		try {
			binCount = Math.max(1, diff.divide(this.binWidth, 0, RoundingMode.CEILING).intValue());
		} catch (ArithmeticException e) {
			//This happens when all values are the same
			//The bins count is set to 1
			binCount = 1;
		}

		for (int counter = 1; counter <= binCount; counter++) {
			// Each bin starts at the previous end, computed in BigDecimal, so bins neither gap nor
			// overlap.
			BigDecimal binStart = counter == 1 ? BigDecimal.valueOf(min) : binEnd;
			binEnd = binStart.add(this.binWidth);
			binList.add(new HistogramBin(binStart, binEnd, (counter == binCount)));
		}

		return binList;
	}


}
