package com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.container.VectorValues;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * This class provides the vector data series factory for the {@link
 * com.solrevex.extension.html5charts.charts.implementations.html5.HTML5Chart}.
 *
 */

public class HTML5VectorChartDescriptionPlotBuilder extends HTML5AbstractChartDescriptionPlotBuilder {

	/**
	 * Path to the vector js resource in the {@code resources} folder.
	 */
	private static final String VECTOR_JS_RESOURCE = "/com/solrevex/extension/resources/html5/highcharts/modules/vector.js";

	/**
	 * This specifies the value range (in degrees) the direction values are mapped to.
	 */
	private static final int MIN_DIRECTION_VALUE = 0;
	/**
	 * Nominal directions are spread evenly over this full circle; numerical directions are
	 * rescaled onto MIN..MAX only when direction normalization is on.
	 */
	private static final int MAX_DIRECTION_VALUE = 360;

	/**
	 * The maximum number of different directions that can be supported for a nominal direction column
	 */
	private static final int MAX_DIFFERENT_DIRECTIONS = 20;


	/**
	 * The current chart configuration.
	 */
	private ChartConfiguration chartConfig;

	/**
	 * The current plot configuration
	 */
	private ChartPlotConfiguration plotConfig;

	/**
	 * A map that stores the vector data for each series.
	 */
	private Map<String, List<VectorValues>> vectorValues;

	/**
	 * A list of the categories used for the x axis.
	 */
	private List<String> xCategories;

	/**
	 * A list of the categories used for the y axis.
	 */
	private List<String> yCategories;

	/**
	 * The x-axis column
	 */
	private ChartDataColumn xColumn;

	/**
	 * The y-axis column
	 */
	private ChartDataColumn yColumn;

	/**
	 * The length of the vectors column
	 */
	private ChartDataColumn lengthColumn;

	/**
	 * The direction of the vectors column
	 */
	private ChartDataColumn directionColumn;

	/**
	 * The color of the vector column if specified.
	 */
	private ChartDataColumn colorColumn;

	/**
	 * decides whether the direction column is normalized to its bounds or not
	 */
	private boolean normalizeDirection;

	/**
	 * minimal direction column value
	 */
	private double minDirectionColValue;

	/**
	 * maximal direction column value
	 */
	private double maxDirectionColValue;

	/**
	 * counts the processed rows; used as x value if no x column is specified
	 */
	private long rowCounter;

	/**
	 * Resets all per-run state so the builder can be reused, then checks the additional columns
	 * before any row is consumed. It throws if a named length, direction or color column is
	 * absent, if the color column is numerical, or if a nominal direction column has more than
	 * MAX_DIFFERENT_DIRECTIONS values.
	 */
	@Override
	public void initializeBuilder(final ChartConfiguration configuration, final ChartPlotConfiguration plotConfig, final ChartData data) throws ChartConfigurationException {
		chartConfig = configuration;
		this.plotConfig = plotConfig;

		vectorValues = new LinkedHashMap<>();
		xCategories = new ArrayList<>();
		yCategories = new ArrayList<>();
		xColumn = null;
		yColumn = null;
		lengthColumn = null;
		directionColumn = null;
		colorColumn = null;
		normalizeDirection = false;
		// The bounds start at opposite extremes so the first consumed direction sets both of them.
		minDirectionColValue = Double.MAX_VALUE;
		maxDirectionColValue = -Double.MAX_VALUE;
		rowCounter = 0;

		//check if length column is specified and exists
		String lengthColName = plotConfig.getAdditionalColumns().get("vector_length");
		if (ChartConfigUtilities.INSTANCE.isValueSet(lengthColName)) {
			if (data.getColumn(lengthColName) == null) {
				throw new ChartConfigurationException("column_missing.vector.length", lengthColName);
			}
		}
		//check if direction column is specified and exists
		String directionColName = plotConfig.getAdditionalColumns().get("vector_direction");
		if (ChartConfigUtilities.INSTANCE.isValueSet(directionColName)) {
			if (data.getColumn(directionColName) == null) {
				throw new ChartConfigurationException("column_missing.vector.length", directionColName);
			}
		}
		//check if color column is specified and checks the column type
		String colorColName = plotConfig.getAdditionalColumns().get("vector_color");
		if (ChartConfigUtilities.INSTANCE.isValueSet(colorColName)) {
			// The color column's nominal values become the series keys in the row consumer.
			colorColumn = data.getColumn(colorColName);
			if (data.getColumn(colorColName) == null) {
				throw new ChartConfigurationException("column_missing.color", colorColName);
			} else if (colorColumn.isNumerical()) {
				throw new ChartConfigurationException("column_wrong_type.color.numerical", colorColName);
			}
		}
		//gets the columns from the data
		xColumn = data.getColumn(chartConfig.getXAxisConfiguration().getColumn());
		// Only the first configured plot column is used as the y column.
		yColumn = data.getColumn(plotConfig.getColumns().get(0));
		lengthColumn = data.getColumn(lengthColName);
		directionColumn = data.getColumn(directionColName);

		// Saves the direction normalization setting
		normalizeDirection = Boolean.parseBoolean(String.valueOf(plotConfig.getTypeSpecificConfiguration().getValue("direction_normalization")));


		// The consumer divides the full circle by this count, so with at most 20 values each step
		// is at least 18 degrees.
		if ((directionColumn != null) && directionColumn.isNominal()) {
			if (directionColumn.getStatistics().getDistinctNominalValueCount() > MAX_DIFFERENT_DIRECTIONS) {
				throw new ChartConfigurationException("column_too_many_values.vector.direction", directionColName, MAX_DIFFERENT_DIRECTIONS);
			}
		}
	}


	@Override
	public Consumer<ChartDataRow> getDataRowConsumer() {
		// Rows go into one series per color value, kept in first-seen order by the LinkedHashMap,
		// or into a single series named after the y column.
		return (row) -> {

			VectorValues value = new VectorValues();
			List<VectorValues> list;

			//fills the list for the series
			if (colorColumn != null) {
				list = vectorValues.computeIfAbsent(row.getValueAsString(colorColumn), k -> new ArrayList<>());
			} else {
				list = vectorValues.computeIfAbsent(yColumn.getName(), k -> new ArrayList<>());
			}

			//adds a row counter as x value if no x column is specified
			if (xColumn != null) {
				// A nominal x value is replaced by its first-seen index, and xCategories keeps the
				// same order so the indexes match the written categories.
				if (xColumn.isNominal()) {
					String nominalValue = row.getValueAsString(xColumn);
					int nominalXIndex = xCategories.indexOf(nominalValue);
					if (nominalXIndex == -1) {
						xCategories.add(nominalValue);
						nominalXIndex = xCategories.size() - 1;
					}
					value.setX(nominalXIndex);
				} else {
					value.setX(row.getValue(xColumn));
				}
			} else {
				// rowCounter is incremented only at the end of the consumer, so the first row gets
				// x = 0.
				value.setX(rowCounter);
			}

			//adds y value
			if ((yColumn != null) && yColumn.isNominal()) {
				String nominalValue = row.getValueAsString(yColumn);
				int nominalYIndex = yCategories.indexOf(nominalValue);
				if (nominalYIndex == -1) {
					yCategories.add(nominalValue);
					nominalYIndex = yCategories.size() - 1;
				}
				value.setY(nominalYIndex);
			} else {
				value.setY(row.getValue(yColumn));
			}

			//adds the vector length and the vector direction if a specified column exists
			value.setLength(lengthColumn != null ? row.getValue(lengthColumn) : 1.0);

			double directionValue = 0.0;
			if (directionColumn != null) {
				if (directionColumn.isNominal()) {

					//maps each nominal value index to an evenly spaced angle
					double numberDistinctValues = directionColumn.getStatistics().getDistinctNominalValueCount();

					// Here the row value is the nominal index, e.g. with 4 distinct values, index
					// 2 gives 90 * 2 = 180 degrees.
					directionValue = (MAX_DIRECTION_VALUE / numberDistinctValues) * row.getValue(directionColumn);
				} else {
					directionValue = row.getValue(directionColumn);
				}
				// The bounds cover the rows of all series, and NaN never changes them because
				// comparisons with NaN are false.
				if (minDirectionColValue > directionValue) {
					minDirectionColValue = directionValue;
				}
				if (maxDirectionColValue < directionValue) {
					maxDirectionColValue = directionValue;
				}
			}
			value.setDirection(directionValue);


			//adds the vector values to the series
			list.add(value);

			rowCounter++;
		};
	}


	@Override
	public void writePlot(final JsonGenerator accumulator, final int plotIndex, final ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		try {
			int counter = 0;
			for (Map.Entry<String, List<VectorValues>> series : vectorValues.entrySet()) {

				// The first series goes into the object that was already open on entry; each later
				// series closes the previous object and opens a new one, which leaves the last
				// object open for the caller.
				if (counter > 0) {
					accumulator.writeEndObject();
					accumulator.writeStartObject();
				}

				accumulator.writeFieldName("name");
				// Series names are cut to 30 characters.
				HTML5ChartGenerationUtilities.INSTANCE.writeStringWithMaxLength(accumulator, series.getKey(), 30);

				accumulator.writeFieldName("type");
				accumulator.writeString(getHighChartsType());
				HTML5ChartGenerationUtilities.INSTANCE.writePlotStyleConfiguration(accumulator, plotConfig.getStyleConfiguration(), plotConfig, plotIndex, counter);
				HTML5ChartGenerationUtilities.INSTANCE.writePlotAxisReference(accumulator, chartConfig, plotConfig);

				accumulator.writeFieldName("data");
				accumulator.writeStartArray();

				List<VectorValues> vectorValuesList = series.getValue();

				//sorts the vector list according to the x axis value
				vectorValuesList.sort(Comparator.comparingDouble(VectorValues::getX));

				// Progress counter over the written vectors
				int i = 0;
				for (VectorValues val : vectorValuesList) {
					//invalid values are skipped
					if (Double.isNaN(val.getX()) || Double.isNaN(val.getY())) {
						continue;
					}

					accumulator.writeStartArray();

					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getX());
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getY());
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, val.getLength());
					
					// Computes the normalized direction
					HTML5ChartGenerationUtilities.INSTANCE.writeDoubleOrNull(accumulator, calculateDirection(val.getDirection()));

					accumulator.writeEndArray();

					// Progress restarts at 0 for every series.
					checkProgressMonitor(progressMonitor, i++, 1, 1);
				}

				accumulator.writeEndArray();
				counter++;
			}
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writePlotOptions(final JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName(getHighChartsType());
			accumulator.writeStartObject();
			writeCustomTooltip(accumulator);
			accumulator.writeFieldName("turboThreshold");
			// A turboThreshold of 0 turns the Highcharts turbo limit off, so long series of array
			// points are still drawn.
			accumulator.writeNumber(0);
			HTML5ChartGenerationUtilities.INSTANCE.writeAdditionalOptions(accumulator, plotConfig.getTypeSpecificConfiguration());
			accumulator.writeEndObject();
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.plot_option", e, plotConfig.getPlotType());
		}
	}

	@Override
	public void writeXAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
		writeCategories(accumulator, xCategories);
	}

	@Override
	public void writeYAxisModifications(final JsonGenerator accumulator) throws ChartGenerationException {
		writeCategories(accumulator, yCategories);
	}

	@Override
	public RegularAxisType getXAxisType() {
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(xColumn).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public RegularAxisType getYAxisType() {
		return ChartConfigUtilities.INSTANCE.getTypeForColumn(yColumn).orElse(RegularAxisType.LINEAR_AUTO);
	}

	@Override
	public String getXAxisDescription() {
		return xColumn != null ? xColumn.getName() : null;
	}

	@Override
	public String getYAxisDescription() {
		return yColumn.getName();
	}

	@Override
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		List<HTML5AdditionalScripts> scripts = new ArrayList<>();

		//get the hover-highlight method if the value set is small
		if (rowCounter < 5000L) {
			scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources("/com/solrevex/extension/resources/html5/highcharts/plugins/hover-highlight.js")));
		}
		//loads the vectors javascript
		scripts.add(new HTML5AdditionalScripts(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(VECTOR_JS_RESOURCE)));
		return scripts;
	}

	@Override
	protected String getHighChartsType() {
		return plotConfig.getPlotType();
	}


	/**
	 * Adds a custom tooltip that includes the direction and length values if the respective columns are specified.
	 *
	 * @param accumulator
	 * 		the {@link JsonGenerator} used for JSON generation
	 * @throws IOException
	 * 		if writing to the JSON fails
	 */

	private void writeCustomTooltip(final JsonGenerator accumulator) throws IOException {
		accumulator.writeFieldName("tooltip");
		accumulator.writeStartObject();

		ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();
		Integer valueDecimals = tooltipConfig.getValueDecimals();
		String prefix = tooltipConfig.getValuePrefix() != null ? tooltipConfig.getValuePrefix() : "";
		String suffix = tooltipConfig.getValueSuffix() != null ? tooltipConfig.getValueSuffix() : "";

		String pointX, pointY, pointLength;
		// Directions are always shown without decimals, whatever valueDecimals is set to.
		String pointDirection = directionColumn != null ? "{point.direction:.0f}" : "";

		if (valueDecimals != null) {
			if (xColumn != null && xColumn.isNumerical()) {
				// The comma in the format adds thousands separators, e.g. 12345.6 with 2 decimals
				// shows as 12,345.60.
				pointX = prefix + "{point.x:,." + valueDecimals + "f}" + suffix;
			} else {
				pointX = xColumn != null ? "{point.category}" : "{point.x:,f}"; //standard x-category
			}
			if (yColumn.isNumerical()) {
				pointY = prefix + "{point.y:." + valueDecimals + "f}" + suffix;
			} else {
				pointY = prefix + "{point.y:." + valueDecimals + "f}" + suffix; //category
			}
			pointLength = lengthColumn != null ? "{point.length:." + valueDecimals + "f}" : "";
		} else {
			if (xColumn != null && xColumn.isNumerical()) {
				pointX = prefix + "{point.x:,f}" + suffix;
			} else {
				pointX = xColumn != null ? "{point.category}" : "{point.x:,f}"; //standard x-category
			}
			if (yColumn.isNumerical()) {
				pointY = prefix + "{point.y}" + suffix; //automatic Y-Highcharts handling
			} else {
				pointY = prefix + "{point.y}" + suffix; //category
			}
			pointLength = lengthColumn != null ? "{point.length}" : "";
		}

		String tooltipString = "X: <b>" + pointX + "</b>, Y: <b>" + pointY + "</b>";
		if (lengthColumn != null) {
			tooltipString = tooltipString + ", Length: <b>" + pointLength + "</b>";
		}
		if (directionColumn != null) {
			tooltipString = tooltipString + ", Direction: <b>" + pointDirection + "°</b>";
		}
		accumulator.writeFieldName("pointFormat");
		accumulator.writeString(tooltipString);
		// The prefix and suffix are already placed inside pointFormat, so these are written empty.
		accumulator.writeFieldName("valuePrefix");
		accumulator.writeString("");
		accumulator.writeFieldName("valueSuffix");
		accumulator.writeString("");

		accumulator.writeEndObject();
	}

	/**
	 * Writes a list of categories.
	 *
	 * @param accumulator
	 * 		the {@link JsonGenerator} used for JSON generation
	 * @param categories
	 * 		the categories to write
	 * @throws ChartGenerationException
	 * 		if the categories cannot be written.
	 */
	private void writeCategories(final JsonGenerator accumulator, final List<String> categories) throws ChartGenerationException {
		// An empty list means the axis column was numerical or absent, so no categories are
		// written.
		if (categories.isEmpty()) {
			return;
		}

		try {
			HTML5ChartGenerationUtilities.INSTANCE.writeCategories(accumulator, chartConfig, categories);
		} catch (IOException e) {
			throw new ChartGenerationException("generation_failure.write.add_category_values", e, plotConfig.getPlotType());
		}
	}


	/**
	 * Normalizes the direction value if a numerical direction column is specified and direction normalization is enabled.
	 *
	 * @param directionValue
	 * 		the direction value of each vector
	 * @return the resulting direction value
	 */
	private double calculateDirection(double directionValue) {
		if (directionColumn != null && directionColumn.isNumerical() && normalizeDirection) {
			// A zero range cannot be divided, so the single value is clamped into 0..360 instead
			// (400 becomes 360 and -5 becomes 0). Otherwise, with min 10 and max 110, a value of
			// 60 maps to 180.
			if (minDirectionColValue == maxDirectionColValue) {
				directionValue = Math.min(Math.max(minDirectionColValue, MIN_DIRECTION_VALUE), MAX_DIRECTION_VALUE);
			} else
				directionValue = MIN_DIRECTION_VALUE + ((directionValue - minDirectionColValue) / (maxDirectionColValue - minDirectionColValue)) * (MAX_DIRECTION_VALUE - MIN_DIRECTION_VALUE);
		}
		return directionValue;
	}

}
