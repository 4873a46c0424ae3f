/*
 * Turns a chart configuration and its data rows into one JSON chart description string, with one
 * plot builder per plot configuration. initializeBuilder must run first: it creates the plot
 * builders, derives the shared 3D and color-axis flags, feeds every data row to every builder, and
 * gathers the builders' extra scripts. build then writes the title, legend, series, axes, tooltip,
 * plot options and export settings into a single JSON object. Each section mixes global settings
 * from the configuration with contributions from the plot builders. A progress monitor, when
 * given, can abort the work during row feeding and at fixed points in the build.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5.plot;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.extension.html5charts.charts.ChartDescriptionRootBuilder;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartAxisLabelsConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorBinConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartColorStopConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartGeneralConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartLegendConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartPlotLineConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartRegularAxisStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTextStyleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTitleConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartTooltipConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartXAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.common.RegularAxisType;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataRow;
import com.solrevex.extension.html5charts.charts.exceptions.ChartConfigurationException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartCreationAbortedException;
import com.solrevex.extension.html5charts.charts.exceptions.ChartGenerationException;
import com.solrevex.extension.html5charts.charts.implementations.html5.plot.plots.builder.HTML5AbstractChartDescriptionPlotBuilder;
import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartProgressMonitor;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builds the root JSON chart description from the builders of all plots.
 *
 */
public class HTML5ChartDescriptionRootPlotBuilder implements ChartDescriptionRootBuilder<String> {

	/**
	 * Keyed by plot configuration in insertion order, so every later loop visits the builders in
	 * the order of the plot configurations; that order sets the series indices and the order in
	 * which builders add to each JSON section.
	 */
	private Map<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> plotBuilders;
	private ChartConfiguration chartConfig;
	/**
	 * Union of the scripts reported by all plot builders, filled at the end of initializeBuilder;
	 * the set removes duplicates when two plots ask for the same script.
	 */
	private Set<HTML5AdditionalScripts> additionalJavaScripts;
	/**
	 * True when at least one plot's provider reports a z axis; switches the chart section to 3D
	 * options, drops zoomType and enables the zAxis section.
	 */
	private boolean hasZAxis;
	/**
	 * True when at least one plot's provider reports a color axis for its configuration and data;
	 * writeColorAxis writes nothing unless this is set.
	 */
	private boolean hasColorAxis;
	/**
	 * True when a color axis exists and the configured coloring type is GRADIENT; when set, the
	 * legend leaves its symbol size to the chart library rather than deriving it from the font
	 * size.
	 */
	private boolean hasLinearColorAxis;
	private ChartProgressMonitor progressMonitor;
	private boolean isXColumnSupported;

	/**
	 * Descriptions longer than this plus five characters are cut to this many characters and then
	 * "(...)" is appended, so a shortened description is at most 80 characters long.
	 */
	private static final int MAX_AXIS_DESCRIPTION_LENGTH = 75;

	/**
	 * Resets all state, so one instance can be initialized again. Builders are created and
	 * initialized in a first pass over the plot configurations, before any row is read, so every
	 * builder has its configuration before its row consumer runs. The flags are ORed over all
	 * plots: a single plot that needs a z axis or a color axis turns the feature on for the whole
	 * chart.
	 */
	@Override
	public void initializeBuilder(ChartConfiguration configuration, ChartData data, ChartProgressMonitor progressMonitor) throws ChartConfigurationException {

		this.plotBuilders = new LinkedHashMap<>();
		this.chartConfig = configuration;
		this.additionalJavaScripts = new HashSet<>();
		this.hasZAxis = false;
		this.hasColorAxis = false;
		this.hasLinearColorAxis = false;
		this.isXColumnSupported = false;
		this.progressMonitor = progressMonitor;

		// instantiate all plot builders
		for (ChartPlotConfiguration plotConfig : configuration.getPlotConfigurations()) {
			// The registry's plot provider is cast to the HTML5 provider type because the builders
			// and axis capability checks used below are only defined there.
			HTML5PlotProvider plotProvider = (HTML5PlotProvider) HTML5ChartRegistry.INSTANCE.getChartProvider().getPlotRegistry().getPlotProvider(plotConfig.getPlotType());
			HTML5AbstractChartDescriptionPlotBuilder plotBuilder = plotProvider.createPlotBuilder();
			plotBuilder.initializeBuilder(configuration, plotConfig, data);

			hasZAxis |= plotProvider.hasZAxis();
			isXColumnSupported |= plotProvider.supportsXAxisColumn(plotConfig);

			hasColorAxis |= plotProvider.hasColorAxis(plotConfig, data);
			// The gradient check reads the chart-wide color axis configuration, so it only matters
			// once some plot has turned the color axis on.
			if (hasColorAxis) {
				hasLinearColorAxis |= chartConfig.getColorAxisConfiguration().getColoringType() == ChartColorAxisConfiguration.ColoringType.GRADIENT;
			}

			plotBuilders.put(plotConfig, plotBuilder);
		}

		// Abort check between creating the builders and the possibly long pass over the rows.
		if (progressMonitor != null && progressMonitor.isAborted()) {
			throw new ChartCreationAbortedException();
		}

		// let all plot builders consume each data row
		for (int i = 0; i < data.size(); i++) {
			ChartDataRow row = data.getRow(i);
			for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
				if (progressMonitor != null) {
					if (i % 100 == 0 && progressMonitor.isAborted()) {
						throw new ChartCreationAbortedException();
					}
					progressMonitor.incrementProgress();
				}
				// end of data
				if (row == null) {
					break;
				}
				entry.getValue().getDataRowConsumer().accept(row);
			}
		}

		// get additional JavaScripts
		for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
			additionalJavaScripts.addAll(entry.getValue().getAdditionalScripts());
		}
	}

	/**
	 * Writes the whole description into an in-memory buffer and decodes it as UTF-8, the same
	 * encoding the generator writes. The generator is closed before the buffer is read so that all
	 * buffered output reaches the stream. Abort is checked once more after writing, so a cancelled
	 * chart never returns a partial result. An IOException from writing becomes a
	 * ChartGenerationException with the root failure key, while errors from a section keep that
	 * section's own key.
	 */
	@Override
	public String build(ChartProgressMonitor progressMonitor) throws ChartGenerationException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			JsonGenerator accumulator = new JsonFactory().createGenerator(out, JsonEncoding.UTF8);
			writeJson(accumulator);
			accumulator.close();
			if (progressMonitor != null && progressMonitor.isAborted()) {
				throw new ChartCreationAbortedException();
			}
			return out.toString(StandardCharsets.UTF_8.name());

		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.root", ex);
		}
	}


	/**
	 * Returns the set built during initializeBuilder itself, not a copy; it is null until
	 * initializeBuilder has run.
	 */
	public Collection<HTML5AdditionalScripts> getAdditionalJavaScripts() {
		return additionalJavaScripts;
	}

	/**
	 * Writes the top-level object. Each section method writes its own field name and value, so the
	 * order here is only the order of keys in the output. The series come before the axes, and the
	 * abort check inside writePlots runs before any series data is written.
	 */
	private void writeJson(JsonGenerator accumulator) throws IOException, ChartGenerationException {
		accumulator.writeStartObject();

		writeGeneral(accumulator);
		writeTitle(accumulator);
		writeLegend(accumulator);
		writePlots(accumulator);
		writeXAxis(accumulator);
		writeYAxis(accumulator);
		writeZAxis(accumulator);
		writeColorAxis(accumulator);
		writeTooltip(accumulator);
		writePlotOptions(accumulator);
		writeMisc(accumulator);

		accumulator.writeEndObject();
	}


	/**
	 * Width and height are written only when positive, so zero or a negative size leaves the size
	 * to the chart library. A 3D chart gets a fixed margin, fixed alpha, beta and depth, and a
	 * frame whose three faces are drawn one pixel wide in a nearly invisible color.
	 */
	private void writeGeneral(JsonGenerator accumulator) throws ChartGenerationException {
		ChartGeneralConfiguration generalConfig = chartConfig.getGeneralConfiguration();
		boolean widthSet = generalConfig.getWidth() != null && generalConfig.getWidth() > 0;
		boolean heightSet = generalConfig.getHeight() != null && generalConfig.getHeight() > 0;
		boolean bgColorSet = generalConfig.getStyle().getBackgroundColor() != null;
		boolean plotBgColorSet = generalConfig.getStyle().getPlotBackgroundColor() != null;
		boolean is3DChart = hasZAxis;

		try {
			accumulator.writeFieldName("chart");
			accumulator.writeStartObject();
			accumulator.writeFieldName("inverted");
			accumulator.writeBoolean(generalConfig.isInverted());
			accumulator.writeFieldName("polar");
			accumulator.writeBoolean(generalConfig.isPolar());
			// zoomType is left out of 3D charts and written in lower case otherwise, for example
			// an enum constant X becomes "x".
			if (!is3DChart) {
				accumulator.writeFieldName("zoomType");
				accumulator.writeString(generalConfig.getZoomType().name().toLowerCase());
			}
			if (widthSet) {
				accumulator.writeFieldName("width");
				accumulator.writeNumber(generalConfig.getWidth());
			}
			if (heightSet) {
				accumulator.writeFieldName("height");
				accumulator.writeNumber(generalConfig.getHeight());
			}
			if (bgColorSet) {
				accumulator.writeFieldName("backgroundColor");
				accumulator.writeString(generalConfig.getStyle().getBackgroundColor());
			}
			if (plotBgColorSet) {
				accumulator.writeFieldName("plotBackgroundColor");
				accumulator.writeString(generalConfig.getStyle().getPlotBackgroundColor());
			}
			if (is3DChart) {
				accumulator.writeFieldName("margin");
				final int margin = 150;
				accumulator.writeNumber(margin);
				accumulator.writeFieldName("options3d");
				accumulator.writeStartObject();
				accumulator.writeFieldName("enabled");
				accumulator.writeBoolean(true);

				final int defaultAlpha = 10;
				accumulator.writeFieldName("alpha");
				accumulator.writeNumber(defaultAlpha);
				final int defaultBeta = 30;
				accumulator.writeFieldName("beta");
				accumulator.writeNumber(defaultBeta);
				final int depth = 500;
				accumulator.writeFieldName("depth");
				accumulator.writeNumber(depth);
				accumulator.writeFieldName("fitToPlot");
				accumulator.writeBoolean(false);
				accumulator.writeFieldName("frame");

				accumulator.writeStartObject();
				// Each frame face gets the same size and color; the loop writes an object per face
				// name inside the "frame" object.
				for (String s : new String[]{"bottom", "back", "side"}){
					accumulator.writeFieldName(s);
					accumulator.writeStartObject();
					accumulator.writeFieldName("size");
					accumulator.writeNumber(1);
					accumulator.writeFieldName("color");
					// nearly transparent background for the 3D box
					accumulator.writeString("rgba(0, 0, 0, 0.01)");
					accumulator.writeEndObject();
				}
				accumulator.writeEndObject();

				accumulator.writeEndObject();//end options3d
			}
			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.general", ex);
		}
	}


	/**
	 * Writes only "enabled" when the legend is off. When it is on, alignment, layout, an optional
	 * title and the item style follow. A null layout is treated as horizontal, and every layout
	 * other than VERTICAL is written as "horizontal".
	 */
	private void writeLegend(JsonGenerator accumulator) throws ChartGenerationException {
		ChartLegendConfiguration legendConfig = chartConfig.getLegendConfiguration();
		boolean legendEnabled = legendConfig.isEnabled();

		try {
			accumulator.writeFieldName("legend");
			accumulator.writeStartObject();
			accumulator.writeFieldName("enabled");
			accumulator.writeBoolean(legendEnabled);
			if (legendEnabled) {
				HTML5ChartGenerationUtilities.INSTANCE.writeVerticalAlignment(accumulator, "verticalAlign", legendConfig.getVerticalAlignment());
				HTML5ChartGenerationUtilities.INSTANCE.writeHorizontalAlignment(accumulator, "align", legendConfig.getHorizontalAlignment());
				accumulator.writeFieldName("layout");
				ChartLegendConfiguration.Layout layout = legendConfig.getLayout();
				layout = layout != null ? layout : ChartLegendConfiguration.Layout.HORIZONTAL;
				switch (layout) {
					case VERTICAL:
						accumulator.writeString("vertical");
						break;
					case HORIZONTAL:
					default:
						accumulator.writeString("horizontal");
						break;
				}
				// The legend title object is written only when the configured title passes
				// isValueSet; otherwise the key is left out.
				if (ChartConfigUtilities.INSTANCE.isValueSet(legendConfig.getTitle())) {
					accumulator.writeFieldName("title");
					accumulator.writeStartObject();
					accumulator.writeFieldName("text");
					accumulator.writeString(legendConfig.getTitle());
					accumulator.writeEndObject();
				}
				ChartTextStyleConfiguration legendStyleConfig = legendConfig.getStyle();
				HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "itemStyle", legendStyleConfig);

				Integer fontSize = legendStyleConfig.getFontSize();

				// Legend symbols are sized to the item font size, for example 12 gives 12 by 12
				// symbols. This is skipped when there is no font size or when the color axis is a
				// gradient.
				if (fontSize != null && !hasLinearColorAxis) {
					accumulator.writeFieldName("symbolHeight");
					accumulator.writeNumber(fontSize);
					accumulator.writeFieldName("symbolWidth");
					accumulator.writeNumber(fontSize);
				}
			}
			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.legend", ex);
		}
	}


	/**
	 * Builds one x axis shared by all plots. Configured settings are written first, then each
	 * plot's x axis modifications, then the agreed axis type and labels, then the title. Plot
	 * descriptions go into an insertion-ordered set, so two plots with the same description
	 * produce it once. Descriptions are not collected at all for polar charts.
	 */
	private void writeXAxis(JsonGenerator accumulator) throws ChartGenerationException {
		ChartXAxisConfiguration xAxisConfig = chartConfig.getXAxisConfiguration();
		boolean customTitleDefined = xAxisConfig.getStyleConfiguration().getTitle() != null;
		try {
			accumulator.writeFieldName("xAxis");
			accumulator.writeStartObject();
			// write common axis settings
			writeAxisCommonSettings(accumulator, xAxisConfig);
			writeRegularAxisCommonSettings(accumulator, xAxisConfig);

			List<HTML5AbstractChartDescriptionPlotBuilder> builders = new LinkedList<>();
			Set<RegularAxisType> xTypes = new HashSet<>();
			Set<String> xDescriptions = new LinkedHashSet<>();

			// load compatible x axis type and descriptions from every plot
			for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
				HTML5AbstractChartDescriptionPlotBuilder builder = entry.getValue();
				xTypes.add(builder.getXAxisType());
				// In a polar chart nothing is added to the description set, so the joined title
				// text is empty unless a custom title is configured.
				if (!chartConfig.getGeneralConfiguration().isPolar()) {
					String xAxisDescription = builder.getXAxisDescription();
					if (xAxisDescription != null) {
						// Example: an 81-character description becomes its first 75 characters
						// plus "(...)", 80 in all, while an 80-character description is kept
						// whole.
						if (xAxisDescription.length() > MAX_AXIS_DESCRIPTION_LENGTH + 5) {
							xAxisDescription = xAxisDescription.substring(0, MAX_AXIS_DESCRIPTION_LENGTH) + "(...)";
						}
					}
					xDescriptions.add(xAxisDescription);
				}
				builders.add(builder);
			}

			// reverse builders so that modifications of the first plot override the modifications of the second plot
			Collections.reverse(builders);
			// With plots A then B, B writes its modifications first and A after, so A's fields
			// come later in the axis object.
			for (HTML5AbstractChartDescriptionPlotBuilder builder : builders) {
				builder.writeXAxisModifications(accumulator);
			}

			// Null axis types from builders are dropped before the check, so a plot without an
			// opinion on the x axis type cannot cause a conflict.
			determineCompatibleAxisTypeAndWrite(accumulator, xTypes.stream().filter(Objects::nonNull).collect(Collectors.toSet()), xAxisConfig);
			// A configured title, even an empty one, replaces the joined plot descriptions, which
			// are separated by ", ".
			writeAxisDescription(accumulator, customTitleDefined ? xAxisConfig.getStyleConfiguration().getTitle() : xDescriptions.stream().filter(Objects::nonNull).collect(Collectors.joining(", ")), xAxisConfig);
			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.x_axis", ex);
		}
	}


	/**
	 * Writes an array with one object per configured y axis, followed by one object for each
	 * builder that writes its own extra y axis. If there is neither, the "yAxis" key is left out.
	 */
	private void writeYAxis(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			boolean hasAnyYAxis = !chartConfig.getYAxisConfigurations().isEmpty() || plotBuilders.entrySet().stream().anyMatch(r -> r.getValue().isWritingAdditionalYAxis());
			if (hasAnyYAxis) {
				accumulator.writeFieldName("yAxis");
				accumulator.writeStartArray();
				// Position of the configured axis in the loop; plots without a y axis id are
				// assigned to the axis at position 0.
				int yIndex = 0;
				for (ChartYAxisConfiguration yAxisConfig : chartConfig.getYAxisConfigurations()) {

					// Each configured axis object starts with reversedStacks set to false, before
					// the common settings.
					boolean customTitleDefined = yAxisConfig.getStyleConfiguration().getTitle() != null;
					accumulator.writeStartObject();
					accumulator.writeFieldName("reversedStacks");
					accumulator.writeBoolean(false);
					writeAxisCommonSettings(accumulator, yAxisConfig);
					writeRegularAxisCommonSettings(accumulator, yAxisConfig);

					List<String> yDescriptions = new ArrayList<>();
					Set<RegularAxisType> yTypes = new HashSet<>();

					// load compatible y axis type and descriptions from every plot
					for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
						ChartPlotConfiguration plotConfig = entry.getKey();

						// A plot belongs to this axis when its y axis id equals the axis id, or
						// when it has no id and this is the first configured axis; its
						// modifications are written straight into this axis object.
						if (yAxisConfig.getId().equals(plotConfig.getYAxisId()) || (plotConfig.getYAxisId() == null && yIndex == 0)) {
							HTML5AbstractChartDescriptionPlotBuilder plotBuilder = entry.getValue();
							plotBuilder.writeYAxisModifications(accumulator);
							if (!chartConfig.getGeneralConfiguration().isPolar()) {
								String yAxisDescription = plotBuilder.getYAxisDescription();
								if (yAxisDescription != null) {
									if (yAxisDescription.length() > MAX_AXIS_DESCRIPTION_LENGTH + 5) {
										yAxisDescription = yAxisDescription.substring(0, MAX_AXIS_DESCRIPTION_LENGTH) + "(...)";
									}
								}
								yDescriptions.add(yAxisDescription);
							}
							yTypes.add(plotBuilder.getYAxisType());
						}
					}

					determineCompatibleAxisTypeAndWrite(accumulator, yTypes.stream().filter(Objects::nonNull).collect(Collectors.toSet()), yAxisConfig);
					// Unlike the x axis, descriptions here are kept in a list, so repeated
					// descriptions appear repeatedly, joined by HTML line breaks.
					writeAxisDescription(accumulator, customTitleDefined ? yAxisConfig.getStyleConfiguration().getTitle() : yDescriptions.stream().filter(Objects::nonNull).collect(Collectors.joining("<br/>")), yAxisConfig);
					accumulator.writeEndObject();
					yIndex++;
				}

				// Extra y axes are appended after all configured axes, in builder order. The
				// builder writes the content and this method opens and closes the object around
				// it.
				for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
					HTML5AbstractChartDescriptionPlotBuilder builder = entry.getValue();
					if (!builder.isWritingAdditionalYAxis()) {
						continue;
					}

					accumulator.writeStartObject();
					builder.writeAdditionalYAxis(accumulator);
					accumulator.writeEndObject();
				}

				accumulator.writeEndArray();
			}
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.y_axis", ex);
		}
	}

	/**
	 * The z axis is written only when some plot needs a z axis and a z axis configuration exists.
	 * Every plot builder contributes modifications, a description and a type, without any axis id
	 * matching. Descriptions are collected even for polar charts and joined by HTML line breaks.
	 */
	private void writeZAxis(JsonGenerator accumulator) throws ChartGenerationException {
		ChartRegularAxisConfiguration zAxisConfig = chartConfig.getZAxisConfiguration();
		try {
			if (hasZAxis && zAxisConfig != null) {
				boolean customTitleDefined = zAxisConfig.getStyleConfiguration().getTitle() != null;
				accumulator.writeFieldName("zAxis");
				accumulator.writeStartObject();
				// write common axis settings
				writeAxisCommonSettings(accumulator, zAxisConfig);
				writeRegularAxisCommonSettings(accumulator, zAxisConfig);

				List<String> zDescriptions = new ArrayList<>();
				Set<RegularAxisType> zTypes = new HashSet<>();

				// load compatible z axis type and descriptions from every plot
				for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
					HTML5AbstractChartDescriptionPlotBuilder plotBuilder = entry.getValue();
					plotBuilder.writeZAxisModifications(accumulator);
					String zAxisDescription = plotBuilder.getZAxisDescription();
					if (zAxisDescription != null) {
						if (zAxisDescription.length() > MAX_AXIS_DESCRIPTION_LENGTH + 5) {
							zAxisDescription = zAxisDescription.substring(0, MAX_AXIS_DESCRIPTION_LENGTH) + "(...)";
						}
					}
					zDescriptions.add(zAxisDescription);
					zTypes.add(plotBuilder.getZAxisType());
				}

				determineCompatibleAxisTypeAndWrite(accumulator, zTypes.stream().filter(Objects::nonNull).collect(Collectors.toSet()), zAxisConfig);
				writeAxisDescription(accumulator, customTitleDefined ? zAxisConfig.getStyleConfiguration().getTitle() : zDescriptions.stream().filter(Objects::nonNull).collect(Collectors.joining("<br/>")), zAxisConfig);
				accumulator.writeEndObject();
			}
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.z_axis", ex);
		}
	}

	/**
	 * Written only when some plot uses a color axis. With a configuration, it writes the scale
	 * type, optional bounds, either data classes or gradient stops, and labels. With no
	 * configuration the object holds only what the plot builders add. The builders always write
	 * last, inside the same object.
	 */
	private void writeColorAxis(JsonGenerator accumulator) throws ChartGenerationException {
		ChartColorAxisConfiguration colorAxisConfig = chartConfig.getColorAxisConfiguration();
		try {
			if (hasColorAxis) {
				accumulator.writeFieldName("colorAxis");
				accumulator.writeStartObject();
				if (colorAxisConfig != null) {
					accumulator.writeFieldName("type");
					if (colorAxisConfig.isLogarithmic()) {
						accumulator.writeString("logarithmic");
					} else {
						accumulator.writeString("linear");
					}

					if (colorAxisConfig.getMinValue() != null) {
						accumulator.writeFieldName("min");
						accumulator.writeNumber(colorAxisConfig.getMinValue());
					}
					if (colorAxisConfig.getMaxValue() != null) {
						accumulator.writeFieldName("max");
						accumulator.writeNumber(colorAxisConfig.getMaxValue());
					}

					// BINS becomes a list of data classes and GRADIENT becomes stops; any other
					// coloring type writes neither.
					switch (colorAxisConfig.getColoringType()) {
						case BINS:
							accumulator.writeFieldName("dataClasses");
							accumulator.writeStartArray();

							// Each bin becomes an object with only the fields that are set: name
							// and color must pass isValueSet, and from and to must be non-null. A
							// bin with none of them becomes an empty object.
							for (ChartColorBinConfiguration colorBin : colorAxisConfig.getColorBins()) {
								accumulator.writeStartObject();
								String name = colorBin.getName();
								if (ChartConfigUtilities.INSTANCE.isValueSet(name)) {
									accumulator.writeFieldName("name");
									accumulator.writeString(name);
								}
								Double from = colorBin.getFrom();
								if (from != null) {
									accumulator.writeFieldName("from");
									accumulator.writeNumber(from);
								}
								Double to = colorBin.getTo();
								if (to != null) {
									accumulator.writeFieldName("to");
									accumulator.writeNumber(to);
								}
								String color = colorBin.getColor();
								if (ChartConfigUtilities.INSTANCE.isValueSet(color)) {
									accumulator.writeFieldName("color");
									accumulator.writeString(color);
								}
								accumulator.writeEndObject();
							}

							accumulator.writeEndArray();
							break;
						case GRADIENT:
							// An empty stop list leaves out the "stops" key; each stop is written
							// as a two-element array of point and color.
							if (!colorAxisConfig.getColorStops().isEmpty()) {
								accumulator.writeFieldName("stops");
								accumulator.writeStartArray();

								for (ChartColorStopConfiguration colorStop : colorAxisConfig.getColorStops()) {
									accumulator.writeStartArray();
									accumulator.writeNumber(colorStop.getPoint());
									accumulator.writeString(colorStop.getColor());
									accumulator.writeEndArray();
								}

								accumulator.writeEndArray();
							}
							break;
					}

					accumulator.writeFieldName("labels");
					accumulator.writeStartObject();
					ChartAxisLabelsConfiguration labelConfig = colorAxisConfig.getLabelConfiguration();
					String format = labelConfig.getFormat();
					// format is prefixed with {value} if it does not contain it
					if (ChartConfigUtilities.INSTANCE.isValueSet(format)) {
						accumulator.writeFieldName("format");
						if (!format.contains("{value}")) {
							format = "{value}" + format;
						}
						accumulator.writeString(format);
					}
					accumulator.writeFieldName("enabled");
					accumulator.writeBoolean(labelConfig.isEnabled());
					accumulator.writeFieldName("step");
					accumulator.writeNumber(labelConfig.getLabelInterval());
					HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", labelConfig.getStyle());

					accumulator.writeEndObject();
				}

				for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
					entry.getValue().writeColorAxis(accumulator);
				}

				accumulator.writeEndObject();
			}
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.color_axis", ex);
		}
	}

	/**
	 * The abort check runs before any series is written, so a cancelled chart stops before the
	 * plots' own data is written. Each builder writes into an object opened here and receives its
	 * zero-based position in plot order.
	 */
	private void writePlots(JsonGenerator accumulator) throws ChartGenerationException {

		if (progressMonitor != null && progressMonitor.isAborted()) {
			throw new ChartCreationAbortedException();
		}

		try {
			accumulator.writeFieldName("series");
			accumulator.writeStartArray();

			int index = 0;
			for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
				accumulator.writeStartObject();
				entry.getValue().writePlot(accumulator, index, progressMonitor);
				accumulator.writeEndObject();
				index++;
			}
			accumulator.writeEndArray();

		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.plots", ex);
		}
	}


	/**
	 * Printing mode turns off series animation. The plot builders then add their own options in
	 * plot order, inside the same "plotOptions" object.
	 */
	private void writePlotOptions(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName("plotOptions");
			accumulator.writeStartObject();

			if (chartConfig.getGeneralConfiguration().isOptimizedForPrinting()) {
				accumulator.writeFieldName("series");
				accumulator.writeStartObject();
				accumulator.writeFieldName("animation");
				accumulator.writeBoolean(false);
				accumulator.writeEndObject();
			}

			 for (Entry<ChartPlotConfiguration, HTML5AbstractChartDescriptionPlotBuilder> entry : plotBuilders.entrySet()) {
				 entry.getValue().writePlotOptions(accumulator);
			}

			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.plotoptions", ex);
		}
	}


	/**
	 * Title and subtitle objects are always written. Their text is empty when titles are disabled
	 * or the value is not set, and their style and alignment are written only when the text is
	 * set.
	 */
	private void writeTitle(JsonGenerator accumulator) throws ChartGenerationException {

		ChartTitleConfiguration titleConfig = chartConfig.getTitleConfiguration();
		boolean titleSet = titleConfig.isEnabled() && ChartConfigUtilities.INSTANCE.isValueSet(titleConfig.getTitle());
		boolean subTitleSet = titleConfig.isEnabled() && ChartConfigUtilities.INSTANCE.isValueSet(titleConfig.getSubTitle());

		try {
			accumulator.writeFieldName("title");
			accumulator.writeStartObject();
			accumulator.writeFieldName("text");
			accumulator.writeString(titleSet ? titleConfig.getTitle() : "");
			if (titleSet) {
				HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", titleConfig.getTitleStyle());
				HTML5ChartGenerationUtilities.INSTANCE.writeHorizontalAlignment(accumulator, "align", titleConfig.getHorizontalAlignment());
			}
			accumulator.writeEndObject();
			accumulator.writeFieldName("subtitle");
			accumulator.writeStartObject();
			accumulator.writeFieldName("text");
			accumulator.writeString(subTitleSet ? titleConfig.getSubTitle() : "");
			if (subTitleSet) {
				HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", titleConfig.getSubTitleStyle());
				// The subtitle uses the title's horizontal alignment, because the configuration
				// has only one alignment for both.
				HTML5ChartGenerationUtilities.INSTANCE.writeHorizontalAlignment(accumulator, "align", titleConfig.getHorizontalAlignment());
			}
			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.title", ex);
		}
	}

	/**
	 * Writes "enabled" and always turns on HTML tooltips. Sharing, prefix, suffix and decimals are
	 * written only when tooltips are enabled.
	 */
	private void writeTooltip(JsonGenerator accumulator) throws ChartGenerationException {
		ChartTooltipConfiguration tooltipConfig = chartConfig.getTooltipConfiguration();
		boolean tooltipEnabled = tooltipConfig.isEnabled();
		boolean tooltipShared = tooltipConfig.isShared();
		boolean prefixDefined = ChartConfigUtilities.INSTANCE.isValueSet(tooltipConfig.getValuePrefix());
		boolean suffixDefined = ChartConfigUtilities.INSTANCE.isValueSet(tooltipConfig.getValueSuffix());
		// Any non-null value above -1 is written, so 0 decimals is passed on while -1 or null
		// means no setting.
		boolean decimalsDefined = tooltipConfig.getValueDecimals() != null && tooltipConfig.getValueDecimals() > -1;
		try {
			accumulator.writeFieldName("tooltip");
			accumulator.writeStartObject();
			accumulator.writeFieldName("enabled");
			accumulator.writeBoolean(tooltipEnabled);
			accumulator.writeFieldName("useHTML");
			accumulator.writeBoolean(true);
			if (tooltipEnabled) {
				accumulator.writeFieldName("shared");
				accumulator.writeBoolean(tooltipShared);
				if (prefixDefined) {
					accumulator.writeFieldName("valuePrefix");
					accumulator.writeString(tooltipConfig.getValuePrefix());
				}
				if (suffixDefined) {
					accumulator.writeFieldName("valueSuffix");
					accumulator.writeString(tooltipConfig.getValueSuffix());
				}
				if (decimalsDefined) {
					accumulator.writeFieldName("valueDecimals");
					accumulator.writeNumber(tooltipConfig.getValueDecimals());
				}
			}
			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.tooltip", ex);
		}
	}


	/**
	 * Writes chart-wide settings that do not depend on the plots' data: credits off, the style of
	 * the no-data message, and the export menu. Export settings are written even when exporting is
	 * disabled.
	 */
	private void writeMisc(JsonGenerator accumulator) throws ChartGenerationException {
		try {
			accumulator.writeFieldName("credits");
			accumulator.writeBoolean(false);
			accumulator.writeFieldName("noData");
			accumulator.writeStartObject();
			accumulator.writeFieldName("style");
			accumulator.writeStartObject();
			accumulator.writeFieldName("fontWeight");
			accumulator.writeString("plain");
			accumulator.writeFieldName("fontSize");
			accumulator.writeNumber(20);
			accumulator.writeFieldName("color");
			accumulator.writeString("#000000");
			accumulator.writeEndObject();
			accumulator.writeEndObject();

			// disable exporting (context menu) functionality if printing is enabled
			accumulator.writeFieldName("exporting");
			accumulator.writeStartObject();
			accumulator.writeFieldName("enabled");
			// Exporting is off in printing mode and when there are no plots; the second condition
			// also guarantees that the first plot configuration exists for the flag lookup below.
			boolean exportEnabled = !chartConfig.getGeneralConfiguration().isOptimizedForPrinting() && !chartConfig.getPlotConfigurations().isEmpty();
			if (exportEnabled) {
				// Only the first plot's flag is read. The value goes through String.valueOf and
				// Boolean.parseBoolean, so Boolean.TRUE or the text "TRUE" disables exporting,
				// while "yes" or any other text keeps it enabled.
				Object hiddenFlagValue = chartConfig.getPlotConfigurations().get(0).getTypeSpecificConfiguration().getValue("hidden-flag-export-disabled");
				exportEnabled = hiddenFlagValue == null || !Boolean.parseBoolean(String.valueOf(hiddenFlagValue));
			}
			accumulator.writeBoolean(exportEnabled);

			accumulator.writeFieldName("chartOptions");
			accumulator.writeStartObject();

			accumulator.writeFieldName("plotOptions");
			accumulator.writeStartObject();
			accumulator.writeFieldName("series");
			accumulator.writeStartObject();
			// boost threshold for the exported chart
			accumulator.writeFieldName("boostThreshold");
			accumulator.writeNumber(50000);
			accumulator.writeEndObject();
			accumulator.writeEndObject();

			accumulator.writeEndObject();

			// parameters for export
			accumulator.writeFieldName("fallbackToExportServer");
			accumulator.writeBoolean(false);
			accumulator.writeFieldName("sourceWidth");
			accumulator.writeNumber(960);
			accumulator.writeFieldName("sourceHeight");
			accumulator.writeNumber(540);
			accumulator.writeFieldName("scale");
			accumulator.writeNumber(2);
			accumulator.writeFieldName("filename");
			// The export file name is the configured title whenever it passes isValueSet, even if
			// the title is disabled; otherwise it is "chart".
			String title = chartConfig.getTitleConfiguration().getTitle();
			title = ChartConfigUtilities.INSTANCE.isValueSet(title) ? title : "chart";
			accumulator.writeString(title);

			// offered export formats
			accumulator.writeFieldName("buttons");
			accumulator.writeStartObject();
			accumulator.writeFieldName("contextButton");
			accumulator.writeStartObject();
			accumulator.writeFieldName("menuItems");

			accumulator.writeStartArray();
			accumulator.writeString("downloadSVG");
			accumulator.writeString("downloadPDF");
			accumulator.writeString("downloadPNG");
			accumulator.writeString("downloadJPEG");
			accumulator.writeEndArray();

			accumulator.writeEndObject();
			accumulator.writeEndObject();

			accumulator.writeEndObject();
		} catch (IOException ex) {
			throw new ChartGenerationException("generation_failure.misc", ex);
		}
	}


	/**
	 * Writes min and max only when set, so a null bound leaves the range to the data. The axis id
	 * is written through the shared utility.
	 */
	private void writeAxisCommonSettings(JsonGenerator accumulator, ChartAxisConfiguration axisConfig) throws IOException {
		// min and max values
		if (axisConfig.getMinValue() != null) {
			accumulator.writeFieldName("min");
			accumulator.writeNumber(axisConfig.getMinValue());
		}
		if (axisConfig.getMaxValue() != null) {
			accumulator.writeFieldName("max");
			accumulator.writeNumber(axisConfig.getMaxValue());
		}
		HTML5ChartGenerationUtilities.INSTANCE.writeAxisId(accumulator, axisConfig);
	}


	/**
	 * Writes the style flags, then colors, grid and tick settings only when they are set. A set
	 * axis color is used for both the axis line and the ticks and forces the line width to 1. The
	 * plot lines array is always written, empty when there are none.
	 */
	private void writeRegularAxisCommonSettings(JsonGenerator accumulator, ChartRegularAxisConfiguration axisConfig) throws IOException {
		ChartRegularAxisStyleConfiguration styleConfig = axisConfig.getStyleConfiguration();

		// style settings
		boolean opposite = styleConfig.isOpposite();
		boolean reversed = styleConfig.isReversed();
		boolean decimalsInTicksAllowed = styleConfig.isDecimalsAllowed();
		boolean visible = styleConfig.isVisible();
		boolean axisColorDefined = styleConfig.getAxisColor() != null;
		boolean gridLineColorDefined = styleConfig.getGridLineColor() != null;
		boolean gridLineWidthDefined = styleConfig.getGridLineWidth() != null;
		boolean tickIntervalDefined = styleConfig.getTickInterval() != null;

		accumulator.writeFieldName("allowDecimals");
		accumulator.writeBoolean(decimalsInTicksAllowed);
		accumulator.writeFieldName("opposite");
		accumulator.writeBoolean(opposite);
		accumulator.writeFieldName("reversed");
		accumulator.writeBoolean(reversed);
		accumulator.writeFieldName("visible");
		accumulator.writeBoolean(visible);
		HTML5ChartGenerationUtilities.INSTANCE.writeLineType(accumulator, "gridLineDashStyle", styleConfig.getGridLineType());
		if (axisColorDefined) {
			accumulator.writeFieldName("lineColor");
			accumulator.writeString(styleConfig.getAxisColor());
			accumulator.writeFieldName("tickColor");
			accumulator.writeString(styleConfig.getAxisColor());
			accumulator.writeFieldName("lineWidth");
			accumulator.writeNumber(1);
		}
		if (gridLineColorDefined) {
			accumulator.writeFieldName("gridLineColor");
			accumulator.writeString(styleConfig.getGridLineColor());
		}
		if (gridLineWidthDefined) {
			accumulator.writeFieldName("gridLineWidth");
			accumulator.writeNumber(styleConfig.getGridLineWidth());
		}
		if (tickIntervalDefined) {
			accumulator.writeFieldName("tickInterval");
			accumulator.writeNumber(styleConfig.getTickInterval());
		}

		// plot lines
		accumulator.writeFieldName("plotLines");
		accumulator.writeStartArray();

		// Each plot line always has value, color, width and dash style. The label object is added
		// only when the line text passes isValueSet, and the rotation only when it is non-null.
		for (ChartPlotLineConfiguration line : axisConfig.getPlotLines()) {
			accumulator.writeStartObject();
			accumulator.writeFieldName("value");
			accumulator.writeNumber(line.getValue());
			accumulator.writeFieldName("color");
			accumulator.writeString(line.getColor());
			accumulator.writeFieldName("width");
			accumulator.writeNumber(line.getWidth());
			HTML5ChartGenerationUtilities.INSTANCE.writeLineType(accumulator, "dashStyle", line.getLineType());
			String text = line.getText();
			if (ChartConfigUtilities.INSTANCE.isValueSet(text)) {
				accumulator.writeFieldName("label");
				accumulator.writeStartObject();
				accumulator.writeFieldName("text");
				accumulator.writeString(text);
				if (line.getRotation() != null) {
					accumulator.writeFieldName("rotation");
					accumulator.writeNumber(line.getRotation());
				}
				HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", line.getTextStyle());
				accumulator.writeEndObject();
			}
			accumulator.writeEndObject();
		}
		accumulator.writeEndArray();
	}


	/**
	 * A null description writes no title. An empty string, for example from joining no
	 * descriptions, still writes a title object with empty text and the configured title style.
	 */
	private void writeAxisDescription(JsonGenerator accumulator, String description, ChartRegularAxisConfiguration axisConfig) throws IOException {
		if (description != null) {
			accumulator.writeFieldName("title");
			accumulator.writeStartObject();
			HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", axisConfig.getStyleConfiguration().getTitleStyle());
			accumulator.writeFieldName("text");
			accumulator.writeString(description);
			accumulator.writeEndObject();
		}
	}


	/**
	 * Checks that the axis types requested by the plots can share one axis. A set with more than
	 * one type fails when it mixes a linear type with category, a linear type with datetime, or
	 * category with datetime. The failure key names the x, y or z axis, chosen by the
	 * configuration's class. It then writes the type and the labels.
	 */
	private void determineCompatibleAxisTypeAndWrite(JsonGenerator accumulator, Set<RegularAxisType> types, ChartRegularAxisConfiguration axisConfig) throws IOException, ChartGenerationException {

		if (types.size() > 1) {
			// LINEAR and LINEAR_AUTO together count as one linear family, so that pair alone
			// passes all three checks.
			boolean linear = types.contains(RegularAxisType.LINEAR) || types.contains(RegularAxisType.LINEAR_AUTO);
			if (linear && types.contains(RegularAxisType.CATEGORY)) {
				if (axisConfig instanceof ChartXAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.x_axis.diff_types.num_cat");
				}
				if (axisConfig instanceof ChartYAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.y_axis.diff_types.num_cat");
				}
				throw new ChartGenerationException("generation_failure.z_axis.diff_types.num_cat");
			}

			if (linear && types.contains(RegularAxisType.DATETIME)) {
				if (axisConfig instanceof ChartXAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.x_axis.diff_types.num_dat");
				}
				if (axisConfig instanceof ChartYAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.y_axis.diff_types.num_dat");
				}
				throw new ChartGenerationException("generation_failure.z_axis.diff_types.num_dat");
			}

			if (types.contains(RegularAxisType.CATEGORY) && types.contains(RegularAxisType.DATETIME)) {
				if (axisConfig instanceof ChartXAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.x_axis.diff_types.cat_dat");
				}
				if (axisConfig instanceof ChartYAxisConfiguration) {
					throw new ChartGenerationException("generation_failure.y_axis.diff_types.cat_dat");
				}
				throw new ChartGenerationException("generation_failure.z_axis.diff_types.cat_dat");
			}

		}

		// When more than one type remains after the checks, the type written is the first element
		// the set's iterator returns. An empty set writes no "type" key.
		RegularAxisType resultType = !types.isEmpty() ? types.iterator().next() : null;

		if (resultType != null) {
			accumulator.writeFieldName("type");

			// LINEAR becomes "logarithmic" when the axis is configured as logarithmic. LINEAR_AUTO
			// is always written as "linear", and every other type is written as its lower-case
			// name.
			if (resultType == RegularAxisType.LINEAR && axisConfig.isLogarithmic()) {
				accumulator.writeString("logarithmic");
			} else if (resultType == RegularAxisType.LINEAR_AUTO) {
				accumulator.writeString(RegularAxisType.LINEAR.name().toLowerCase());
			} else {
				accumulator.writeString(resultType.name().toLowerCase());
			}
		}

		// write labels
		accumulator.writeFieldName("labels");
		accumulator.writeStartObject();
		ChartAxisLabelsConfiguration labelConfig = axisConfig.getStyleConfiguration().getLabelConfiguration();
		String format = labelConfig.getFormat();
		// format is prefixed with {value} if it does not contain it
		if (format != null && resultType != RegularAxisType.DATETIME) {
			accumulator.writeFieldName("format");
			if (!format.contains("{value}")) {
				format = "{value}" + format;
			}
			accumulator.writeString(format);
		}
		accumulator.writeFieldName("enabled");
		accumulator.writeBoolean(labelConfig.isEnabled());
		accumulator.writeFieldName("step");
		// The label interval is written as "step" in every case, together with "enabled" and the
		// label text style.
		accumulator.writeNumber(labelConfig.getLabelInterval());
		HTML5ChartGenerationUtilities.INSTANCE.writeTextStyleConfiguration(accumulator, "style", labelConfig.getStyle());

		accumulator.writeEndObject();
	}

}
