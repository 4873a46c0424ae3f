/*
 * Renders an example set as a PNG chart image and delivers it on the img port, optionally also
 * storing it as a binary entry in the repository. doWork adapts the example set to chart data and
 * finds a chart configuration from the config parameter, the config port, the example set's Source
 * annotation, or a suggested default. It then applies optional fixed Y-axis bounds and draws the
 * chart with one renderer shared by all instances. Macros written as %{name} in a JSON
 * configuration are substituted before parsing. Plotting runs under the PlotHtml5Chart.class lock,
 * and a process-stopped listener releases the shared renderer.
 */
package com.solrevex.extension.animated_plots.image;

import com.solrevex.MacroHandler;
import com.solrevex.ProcessStoppedListener;
import com.solrevex.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.charts.configuration.ChartConfiguration;
import com.solrevex.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.charts.data.ChartData;
import com.solrevex.charts.plot.provider.PlotProvider;
import com.solrevex.charts.plot.util.PlotConfigUtilities;
import com.solrevex.charts.util.ChartConfigUtilities;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.extension.html5charts.gui.renderer.VisualizationReportable;
import com.solrevex.gui.look.Colors;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.PersistentContentMapperStore;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Creates an image from an example set with a description.
 */
public class PlotHtml5Chart extends Operator {

	/**
	 * Defaults for the width and height parameters, in pixels.
	 */
	private static final int PREFERRED_WIDTH = 800;
	private static final int PREFERRED_HEIGHT = 600;

	private static final String PARAMETER_CONFIG = "config";
	private static final String PARAMETER_WIDTH = "width";
	private static final String PARAMETER_HEIGHT = "height";
	private static final String PARAMETER_FILE = "file";
	private static final String PARAM_FIXED_MAX_VALUE = "max_value";
	private static final String PARAM_FIXED_MIN_VALUE = "min_value";
	

	/** the filetype suffix. */
	public static final String PNG_SUFFIX = "png";


	/**
	 * Holder that the renderer reads its data and configuration from; plot overwrites both fields
	 * before each render, so the one static instance reflects the latest call.
	 */
	private static class MyChartConfigurationProvider implements ChartConfigurationProvider {

		private ChartData data;
		private ChartConfiguration chartConfig;


		public ChartData getData() {
			return data;
		}

		public ChartConfiguration getConfiguration() {
			return this.chartConfig;
		}

		public void setData(ChartData data) {
			this.data = data;
		}

		public void setConfig(ChartConfiguration config) {
			this.chartConfig = config;
		}
	}

	/**
	 * Static and shared by every operator instance, so its contents must only be changed while
	 * holding the PlotHtml5Chart.class lock.
	 */
	private static MyChartConfigurationProvider provider = new MyChartConfigurationProvider();
	/**
	 * Created lazily on the first plot and reset to null by the process-stopped listener, so the
	 * next run builds a new one.
	 */
	private static VisualizationReportable visualizationReportable;

	private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private InputPort configInput = getInputPorts().createPort("chart configuration");
	private OutputPort imgOutputPort = getOutputPorts().createPort("img");

	public PlotHtml5Chart(final OperatorDescription description) {
		super(description);

		// The configuration port is optional: when it is unconnected no metadata error is raised,
		// and when connected it is expected to carry a FileObject.
		final SimplePrecondition precondition = new SimplePrecondition(configInput, new MetaData(FileObject.class)) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		};
		// Output metadata is always a FileObject, whatever the inputs are.
		getTransformer().addRule(() -> imgOutputPort.deliverMD(new MetaData(FileObject.class)));
		configInput.addPrecondition(precondition);
	}

	@Override
	public void doWork() throws OperatorException {
		super.doWork();

		// Rendering goes through static shared state, so execution under a parent with parallel
		// execution enabled is refused.
		if (getParent() != null && getParent().getParameterAsBoolean("enable_parallel_execution")) {
			//don't execute from parallel loops
			throw new UserError(this, "cannot_run_in_parallel");
		}

		ExampleSet eSet = exampleSetInput.getData(ExampleSet.class);

		ChartData data = ChartDataAdapterFactory.INSTANCE.forObject(eSet);
		final ChartConfiguration chartConfig = getChartConfiguration(eSet, data);
		// Null only when there is no config parameter, no connected port, no stored configuration
		// for the Source, and no chart adapter for the example set; the operator then delivers
		// nothing.
		if(chartConfig == null) {
			return;
		}
		setFixedValues(chartConfig);
		
		int width = getParameterAsInt(PARAMETER_WIDTH);
		int height = getParameterAsInt(PARAMETER_HEIGHT);
		// The parameter ranges allow 0, so this check is what rejects a zero size.
		if (width <= 0 || height <= 0) {
			throw new OperatorException("Width and height of the image must be greater than 0");
		}

		checkForStop();
		BufferedImage img;
		// plot is synchronized only on the instance, but the provider and renderer are static; the
		// class lock serializes plotting across instances and matches the lock the stop listener
		// takes.
		synchronized (PlotHtml5Chart.class) {
			img = plot(width, height, data, chartConfig);
		}
		checkForStop();

		RepositoryLocation output = null;
		byte[] imgData;
		try {
			if (isParameterSet(PARAMETER_FILE)) {
				// Blank names yield null and skip storing; other names get a ".png" suffix if
				// missing.
				String location = checkLocation(getParameterAsString(PARAMETER_FILE));
				if (location != null) {
					output = RepositoryLocation.getRepositoryLocationData(location, this, BinaryEntry.class);
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Encoding happens before storing, so the bytes written to the repository and the
			// bytes delivered are the same.
			ImageIO.write(img, "png", baos);
			imgData = baos.toByteArray();
			if (output != null) {
				try {
					Object o = output.locateData();
					// If no entry exists yet, the parent folders are created and a new binary
					// entry named after the location's last element is added.
					if (o == null) {
						Folder parentFolder = output.parent().createFoldersRecursively();
						o = parentFolder.createBinaryEntry(output.getName());
					}
					try (OutputStream out = ((BinaryEntry) o).openOutputStream()) {
						IOUtils.write(imgData, out);
					}
				} catch (Exception e) {
					// Any failure while locating, creating or writing the entry is reported as a
					// storage failure.
					throw new OperatorException("Storing data in the repository failed", e);
				}

			}
		} catch (IOException e) {
			throw new OperatorException("Plotting failed", e);
		}

		ImageFileObject imgObj = new ImageFileObject(imgData, PNG_SUFFIX);
		if (output != null) {
			// The source is recorded only when the image was stored in the repository.
			imgObj.setSource(output.toString());
		}
		imgOutputPort.deliver(imgObj);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAMETER_CONFIG, "Configuration JSON from results visualization.", true, "json"));
		// The range starts at 0, so 0 passes here and is then rejected at run time in doWork.
		types.add(new ParameterTypeInt(PARAMETER_WIDTH, "Width of the plotted image.", 0, 800000, PREFERRED_WIDTH, false));
		types.add(new ParameterTypeInt(PARAMETER_HEIGHT, "Height of the plotted image.", 0, 600000, PREFERRED_HEIGHT, false));
		types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAMETER_FILE, "Save to file", true, PNG_SUFFIX));
		// Both Y-axis bounds are optional expert parameters; when unset, the configuration's own
		// bounds stay in place.
		final ParameterTypeDouble minValue = new ParameterTypeDouble(PARAM_FIXED_MIN_VALUE, "Set fixed min value for Y axis", -Double.MAX_VALUE, Double.MAX_VALUE, true);
		minValue.setExpert(true);
		types.add(minValue);
		final ParameterTypeDouble maxValue = new ParameterTypeDouble(PARAM_FIXED_MAX_VALUE, "Set fixed max value for Y axis", -Double.MAX_VALUE, Double.MAX_VALUE, true);
		maxValue.setExpert(true);
		types.add(maxValue);
		return types;
	}

	/**
	 * The sources are tried in a fixed order: the config parameter, then the config port, then the
	 * Source annotation, then a suggested default; the first two take priority even if the later
	 * ones would also yield a configuration.
	 */
	private ChartConfiguration getChartConfiguration(ExampleSet eSet, ChartData data) throws OperatorException {
		ChartConfiguration chartConfig = null;

		// get configuration from params, port, example set annotation or create empty config (as suggested default)
		if (isParameterSet(PARAMETER_CONFIG)) {
			String loc = getParameter(PARAMETER_CONFIG);
			RepositoryLocation location = RepositoryLocation.getRepositoryLocationData(loc, this, BinaryEntry.class);
			try {
				BinaryEntry entry = (BinaryEntry) location.locateData();
				if (entry == null) {
					// A location that resolves to no entry is an error, not a fall-through to the
					// next source.
					throw new OperatorException("Could not read chart configuration, entry not found: " + loc);
				}
				try (InputStream in = entry.openInputStream()) {
					chartConfig = readJsonConfigSetMacros(in);
				}

			} catch (RepositoryException | IOException e) {
				throw new OperatorException("Could not read chart configuration", e);
			}
		} else if(configInput.isConnected()) {
			FileObject entryLocation = configInput.getData(FileObject.class);
			try {
				try (InputStream in = entryLocation.openStream()) {
					chartConfig = readJsonConfigSetMacros(in);
				}
			} catch (IOException e) {
				throw new OperatorException("cannot read the JSON configuration", e);
			}
		} else {
			// A configuration previously stored under the key "pc.json" for the example set's
			// repository location is reused if present.
			String source = eSet.getAnnotations().getAnnotation("Source");
			if (source != null) {
				try {
					RepositoryLocation location = new RepositoryLocation(source);
					String retrieve = PersistentContentMapperStore.INSTANCE.retrieve("pc.json", location);
					if (retrieve != null) {
						chartConfig = ChartConfigUtilities.INSTANCE.createConfigurationFromJson(retrieve);
					}
				} catch (MalformedRepositoryLocationException | IOException e) {
					throw new OperatorException("Could not read configuration", e);
				}
			}

			// Falls back to the suggested default plot provider, asked for a single suggestion,
			// which fills an empty configuration from the data.
			if (chartConfig == null && ChartDataAdapterFactory.INSTANCE.hasAdapterFor(eSet)) {
				chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
				List<PlotProvider> providersOrderedByPriority = PlotConfigUtilities.INSTANCE.getSuggestedDefaultPlotProvider(data, 1, false, null, PlotConfigUtilities.INSTANCE.getAllPlotAndMapTypes());
				PlotProvider plotProvider = providersOrderedByPriority.get(0);
				plotProvider.fillChartConfigurationWithSuggestedDefaults(chartConfig, data);

			}
		}
		return chartConfig;
	}

	
	/**
	 * Reads the whole stream as UTF-8 text and resolves macros in the raw JSON before parsing, so
	 * macro values can appear anywhere in the configuration.
	 */
	private ChartConfiguration readJsonConfigSetMacros(InputStream is) throws IOException {
		String json = IOUtils.toString(is, StandardCharsets.UTF_8);
		json = substituteMacros(json, getProcess().getMacroHandler());
		return  ChartConfigUtilities.INSTANCE.createConfigurationFromJson(json);
	}

	/**
	 * Substitutes the macros in the given value.
	 */
	private static String substituteMacros(String value, MacroHandler macroHandler) {
		// Example: "a%{x}b" with macro x = "1": "a" is appended, the key "x" is found before '}',
		// "1" is appended, the remainder "b" is appended, giving "a1b".
		int startIndex = value.indexOf("%{");
		if (startIndex == -1) {
			return value;
		}
		try {
			StringBuilder result = new StringBuilder();
			while (startIndex >= 0) {

				// skip until '%{'
				result.append(value.substring(0, startIndex));

				// get macro key
				int endIndex = value.indexOf('}', startIndex + 2);
				if (endIndex == -1) {
					// An opening "%{" with no closing '}' ends the scan; the rest of the text from
					// "%{" on is appended unchanged after the loop.
					value = value.substring(startIndex);
					break;
				}
				String macroString = value.substring(startIndex + 2, endIndex);
				String macroValue = macroHandler.getMacro(macroString);
				if (macroValue != null) {
					result.append(macroValue);
				} else {
					// Unknown macros are kept literally as %{name} instead of being dropped.
					result.append("%{").append(macroString).append('}');
					
				}
				// Scanning resumes after the '}' in the original text, so substituted values are
				// never scanned again for macros.
				value = value.substring(endIndex + 1);

				startIndex = value.indexOf("%{");
			}
			result.append(value);

			return result.toString();
		} catch (Exception e) {
			return value;
		}
	}
	/**
	 * Each set bound is applied to every Y axis of the configuration; a value that cannot be read
	 * is ignored and leaves the axes as configured.
	 */
	private void setFixedValues(ChartConfiguration chartConfig) {
		if(isParameterSet(PARAM_FIXED_MIN_VALUE)) {
			try {
				Double yaxismin = getParameterAsDouble(PARAM_FIXED_MIN_VALUE);
				for (ChartYAxisConfiguration yAxisConfiguration : chartConfig.getYAxisConfigurations()) {
					yAxisConfiguration.setMinValue(yaxismin);
				}
			} catch (NumberFormatException | UndefinedParameterError e) {
				//do nothing
			}
		}
		if(isParameterSet(PARAM_FIXED_MAX_VALUE)) {
			try {
				Double yaxismax = getParameterAsDouble(PARAM_FIXED_MAX_VALUE);
				for (ChartYAxisConfiguration yAxisConfiguration : chartConfig.getYAxisConfigurations()) {
					yAxisConfiguration.setMaxValue(yaxismax);
				}
			} catch (NumberFormatException | UndefinedParameterError e) {
				//do nothing
			}
		}
		
	}
	
	/**
	 * Do the actual plotting
	 */
	private synchronized BufferedImage plot(int width, int height, ChartData data, ChartConfiguration chartConfig) {

		// The provider must hold this call's data and configuration before the renderer is created
		// or prepared, since the renderer reads from it.
		provider.setData(data);
		provider.setConfig(chartConfig);

		// the renderer is shared and released when the process stops
		if (visualizationReportable == null) {

			// The listener is registered only on the process that first creates the renderer; it
			// finishes rendering and clears the field under the same class lock used for plotting.
			visualizationReportable = new VisualizationReportable(provider);
			getProcess().addProcessStateListener((ProcessStoppedListener) process -> {
				synchronized (PlotHtml5Chart.class) {
					if (visualizationReportable != null) {
						visualizationReportable.finishRendering();
						visualizationReportable = null;
					}
				}
			});
		}

		// The target size is passed to the renderer before prepareRendering, so rendering is
		// prepared for this image's dimensions.
		visualizationReportable.getRenderWidth(width);
		visualizationReportable.getRenderHeight(height);

		visualizationReportable.prepareRendering();

		// The image has no alpha channel, so it is filled white first and the chart is drawn on
		// top of that background.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = (Graphics2D) img.getGraphics();
		graphics.setColor(Colors.WHITE);
		graphics.fillRect(0, 0, width, height);

		visualizationReportable.render(graphics, width, height);
		return img;
	}


	/**
	 * Example: "plots/chart" becomes "plots/chart.png", while "plots/Chart.PNG" is kept as is
	 * because the suffix check ignores case; null or blank input returns null.
	 */
	private String checkLocation(String locationName) {
		if (StringUtils.trimToNull(locationName) == null) {
			return null;
		}
		String pngSuffix = '.' + PNG_SUFFIX;
		
		return locationName.toLowerCase(Locale.ENGLISH).endsWith(pngSuffix) ? locationName : (locationName + pngSuffix);
	}

}
