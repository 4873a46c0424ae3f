/*
 * Renders an example set as a chart image and delivers it as a PNG file object, optionally also
 * storing the PNG as a binary repository entry. doWork adapts the example set to chart data, then
 * getChartConfiguration picks a configuration from the config parameter, the config port, a stored
 * configuration found through the example set's "Source" annotation, or a suggested default, in
 * that order. setFixedValues then overrides the Y axis bounds, and plot draws through one static
 * renderer and provider shared by all instances, guarded by the class lock. That renderer is
 * created lazily and is discarded when the process that created it stops.
 */
package com.solrevex.extension.animated_plots.image;

import com.solrevex.MacroHandler;
import com.solrevex.ProcessStoppedListener;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.configuration.ChartConfiguration;
import com.solrevex.extension.html5charts.charts.configuration.ChartYAxisConfiguration;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.plot.provider.PlotProvider;
import com.solrevex.extension.html5charts.charts.plot.util.PlotConfigUtilities;
import com.solrevex.extension.html5charts.charts.util.ChartConfigUtilities;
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
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.PersistentContentMapperStore;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;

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
 * Operator that plots an example set as an HTML5 chart and delivers the result as a PNG image.
 */
public class PlotHtml5Chart extends Operator {

    /**
     * Default image size, also used to derive the upper parameter bounds (800 * 1000 = 800000 and
     * 600 * 1000 = 600000).
     */
    private static final int PREFERRED_WIDTH = 800;
    private static final int PREFERRED_HEIGHT = 600;
    private static final String PARAMETER_CONFIG = "config";
    private static final String PARAMETER_WIDTH = "width";
    private static final String PARAMETER_HEIGHT = "height";
    private static final String PARAMETER_FILE = "file";
    private static final String PARAM_FIXED_MAX_VALUE = "max_value";
    private static final String PARAM_FIXED_MIN_VALUE = "min_value";
    /**
     * Serves as the ImageIO format name, the suffix for the file parameter and the file type of
     * the delivered image object.
     */
    private static final String PNG_SUFFIX = "png";

    /**
     * Mutable holder the renderer reads data and configuration from; plot sets both fields before
     * every render, so the renderer always sees the latest pair.
     */
    private static class MyChartConfigurationProvider implements ChartConfigurationProvider {

        private ChartData data;
        private ChartConfiguration chartConfig;

        /**
         * @return the data
         */
        public ChartData getData() {
            return data;
        }
        @Override
        public ChartConfiguration getConfiguration() {
            return chartConfig;
        }
        /**
         * @param data the data to set
         */
        public void setData(ChartData data) {
            this.data = data;
        }
        /**
         * @param chartConfig the chartConfig to set
         */
        public void setConfig(ChartConfiguration chartConfig) {
            this.chartConfig = chartConfig;
        }

    }

    /**
     * Static, so every operator instance shares it; it is only changed inside plot while the class
     * lock is held.
     */
    private static MyChartConfigurationProvider provider = new MyChartConfigurationProvider();
    /**
     * Created on first render and reused across runs until the process stop listener clears it
     * under the same class lock.
     */
    private static VisualizationReportable visualizationReportable;

    /**
     * The example set is required; the chart configuration port is made optional by the
     * precondition added in the constructor.
     */
    private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
    private InputPort configInput = getInputPorts().createPort("chart configuration");
    private OutputPort imgOutputPort = getOutputPorts().createPort("img");

    public PlotHtml5Chart(OperatorDescription description) {
        super(description);
        // hack to get rid of condition for chart config
        SimplePrecondition precondition = new SimplePrecondition(configInput, new MetaData(FileObject.class)) {
            @Override
            protected boolean isMandatory() {
                return false;
            }
        };

        // Output metadata is a plain file object no matter what arrives at the inputs.
        getTransformer().addRule(() -> {
            // always just deliver file object with certain kind of file
            imgOutputPort.deliverMD(new MetaData(FileObject.class));
        });

        configInput.addPrecondition(precondition);
    }

    @Override
    public void doWork() throws OperatorException {
        super.doWork();

        // Throws a user error whenever the enclosing operator has parallel execution enabled.
        if (getParent() != null && getParent().getParameterAsBoolean("enable_parallel_execution")) {
            //don't execute from parallel loops
            throw new UserError(this, "cannot_run_in_parallel");
        }

        // get parameters and input
        ExampleSet eSet = exampleSetInput.getData(ExampleSet.class);
        ChartData data = ChartDataAdapterFactory.INSTANCE.forObject(eSet);
        ChartConfiguration chartConfig = getChartConfiguration(eSet, data);

        // only render if we have a chart config
        if (chartConfig == null) {
            return;
        }

        setFixedValues(chartConfig);

        int width = getParameterAsInt(PARAMETER_WIDTH);
        int height = getParameterAsInt(PARAMETER_HEIGHT);
        // The parameter ranges allow 0, so this check is what rejects a zero width or height.
        if (width <= 0 || height <= 0) {
            throw new OperatorException("Width and height of the image must be greater than 0");
        }
        checkForStop();
        BufferedImage img;
        // plot is itself synchronized on the instance, which only excludes calls on the same
        // operator; locking the class object serializes all instances on the shared static
        // renderer and matches the lock taken by the stop listener.
        synchronized (PlotHtml5Chart.class) {
            img = plot(width, height, data, chartConfig);
        }
        checkForStop();
        // create output
        RepositoryLocation output = null;
        byte[] imgData;
        try {
            if (isParameterSet(PARAMETER_FILE)) {
                // checkLocation returns null for a blank value, which leaves output null and skips
                // storing; otherwise the name gets a ".png" suffix and is resolved against the
                // process's repository location.
                String repoloc = checkLocation(getParameterAsString(PARAMETER_FILE));
                if (repoloc != null) {
                    output = new RepositoryLocationBuilder()
                            .withExpectedDataEntryType(BinaryEntry.class)
                            .withFailIfDuplicateIOObjectExists(false)
                            .withLocationType(RepositoryLocationType.DATA_ENTRY)
                            .buildFromParentLocation(getProcess().getRepositoryLocation(), repoloc);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The PNG is encoded once into memory; the same bytes go to the repository entry and
            // to the delivered file object.
            ImageIO.write(img, PNG_SUFFIX, baos);
            imgData = baos.toByteArray();
            if (output != null) {
                try {
                    // An existing entry is overwritten in place; a missing one is created together
                    // with any missing parent folders.
                    Object o = output.locateData();
                    if (o == null) {
                        Folder parentFolder = output.parent().createFoldersRecursively();
                        o = parentFolder.createBinaryEntry(output.getName());
                    }
                    try (OutputStream out = ((BinaryEntry) o).openOutputStream()) {
                        IOUtils.write(imgData, out);
                    }
                } catch (Exception e) {
                    throw new OperatorException("Storing data in the repository failed", e);
                }
            }
        } catch (IOException e) {
            throw new OperatorException("Plotting failed", e);
        }
        ImageFileObject imgObj = new ImageFileObject(imgData, PNG_SUFFIX);
        if (output != null) {
            // The source is recorded only when the image was stored, so it names the resolved
            // repository location.
            imgObj.setSource(output.toString());
        }
        imgOutputPort.deliver(imgObj);
    }
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Both repository parameters are optional and restrict the selectable file suffix, json
        // for the configuration and png for the output.
        types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAMETER_CONFIG, "Configuration JSON from results visualization.", true, "json"));
        types.add(new ParameterTypeInt(PARAMETER_WIDTH, "Width of the plotted image.", 0, PREFERRED_WIDTH * 1000, PREFERRED_WIDTH, false));
        types.add(new ParameterTypeInt(PARAMETER_HEIGHT, "Height of the plotted image.", 0, PREFERRED_HEIGHT * 1000, PREFERRED_HEIGHT, false));
        types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAMETER_FILE, "Save to file", true, PNG_SUFFIX));

        // Expert, optional bounds with no default; each one is applied only when set, so either
        // one can be used alone.
        ParameterTypeDouble minValue = new ParameterTypeDouble(PARAM_FIXED_MIN_VALUE, "Set fixed min value for Y axis", -Double.MAX_VALUE, Double.MAX_VALUE, true);
        minValue.setExpert(true);
        types.add(minValue);

        ParameterTypeDouble maxValue = new ParameterTypeDouble(PARAM_FIXED_MAX_VALUE, "Set fixed max value for Y axis", -Double.MAX_VALUE, Double.MAX_VALUE, true);
        maxValue.setExpert(true);
        types.add(maxValue);

        return types;
    }

    /**
     * Returns null only when no source yields a configuration and no chart data adapter exists for
     * the example set, which makes doWork skip rendering.
     */
    private ChartConfiguration getChartConfiguration(ExampleSet eSet, ChartData data) throws OperatorException {

        ChartConfiguration chartConfig = null;
        if (isParameterSet(PARAMETER_CONFIG)) {
            String loc = getParameter(PARAMETER_CONFIG);
            RepositoryLocation location = RepositoryLocation.getRepositoryLocationData(loc, this, BinaryEntry.class);
            try {
                // Both a missing entry and any read or parse failure abort with an
                // OperatorException that names the configured location.
                BinaryEntry entry = (BinaryEntry) location.locateData();
                if (entry == null) {
                    throw new OperatorException("Could not read chart configuration, entry not found: " + loc);
                }
                try (InputStream in = entry.openInputStream()) {
                    chartConfig = readJsonConfigSetMacros(in);
                }
            } catch (RepositoryException | IOException e) {
                throw new OperatorException("Could not read chart configuration", e);
            }
        } else {
            if (configInput.isConnected()) {
                FileObject entryLocation = configInput.getData(FileObject.class);
                try (InputStream in = entryLocation.openStream()) {
                    chartConfig = readJsonConfigSetMacros(in);
                } catch (IOException e) {
                    throw new OperatorException("cannot read the JSON configuration", e);
                }
            } else {
                // if there is no config see if we have it in the annotation of the
                // example set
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
                // The default is built only if nothing was found; the first suggested plot
                // provider fills an empty configuration, and an empty suggestion list would make
                // get(0) throw.
                if (chartConfig == null && ChartDataAdapterFactory.INSTANCE.hasAdapterFor(eSet)) {
                    chartConfig = ChartConfigUtilities.INSTANCE.createEmptyChartConfiguration();
                    // fill with defaults
                    PlotProvider defaultPlot = PlotConfigUtilities.INSTANCE
                            .getSuggestedDefaultPlotProvider(data, 1, false, null,
                                    PlotConfigUtilities.INSTANCE.getAllPlotAndMapTypes())
                            .get(0);
                    defaultPlot.fillChartConfigurationWithSuggestedDefaults(chartConfig, data);
                }

            }
        }
        return chartConfig;
    }

    /**
     * Decodes the whole stream as UTF-8 and replaces macros in the raw JSON text before it is
     * parsed, so macro values can change any part of the configuration.
     */
    private ChartConfiguration readJsonConfigSetMacros(InputStream is) throws IOException {
        String json = IOUtils.toString(is, StandardCharsets.UTF_8);
        json = substituteMacros(json, getProcess().getMacroHandler());
        return ChartConfigUtilities.INSTANCE.createConfigurationFromJson(json);
    }

    /**
     * Replaces each "%{name}" with the macro value and keeps unknown macros unchanged; for example
     * "a%{x}b" with x = "1" gives "a1b". Text inserted from a macro is not scanned again. If a
     * "%{" has no closing brace, indexOf returns -1, substring throws, and the whole input is
     * returned without any replacement.
     */
    private static String substituteMacros(String value, MacroHandler macroHandler) {
        int startIndex = value.indexOf("%{");
        if (startIndex == -1) {
            return value;
        }

        String original = value;
        try {
            StringBuilder result = new StringBuilder();
            while (startIndex >= 0) {
                result.append(value.substring(0, startIndex));

                // The search for the closing brace starts after the "%{" pair, so the brace that
                // ends a macro is the first '}' following it.
                int endIndex = value.indexOf('}', startIndex + 2);
                String macroString = value.substring(startIndex + 2, endIndex);
                String macroValue = macroHandler.getMacro(macroString);
                if (macroValue != null) {
                    result.append(macroValue);
                } else {
                    result.append("%{").append(macroString).append('}');
                }

                // Processing continues on the remainder after the closing brace, while the text
                // already handled sits in result.
                value = value.substring(endIndex + 1);
                startIndex = value.indexOf("%{");
            }

            result.append(value);
            return result.toString();
        } catch (Exception e) {
            return original;
        }
    }

    /**
     * Sets fixed min/max values if specified in the operator parameters.
     *
     * @param chartConfig
     *            the chart configuration
     */
    private void setFixedValues(ChartConfiguration chartConfig) {
        // Each set bound is written to every Y axis configuration; a failure reading it leaves the
        // axes unchanged for that bound.
        if (isParameterSet(PARAM_FIXED_MIN_VALUE)) {
            try {
                Double yaxismin = getParameterAsDouble(PARAM_FIXED_MIN_VALUE);
                for (ChartYAxisConfiguration yAxisConfiguration : chartConfig.getYAxisConfigurations()) {
                    yAxisConfiguration.setMinValue(yaxismin);
                }
            } catch (NumberFormatException | UndefinedParameterError e) {
            }
        }
        if (isParameterSet(PARAM_FIXED_MAX_VALUE)) {
            try {
                Double yaxismax = getParameterAsDouble(PARAM_FIXED_MAX_VALUE);
                for (ChartYAxisConfiguration yAxisConfiguration : chartConfig.getYAxisConfigurations()) {
                    yAxisConfiguration.setMaxValue(yaxismax);
                }
            } catch (NumberFormatException | UndefinedParameterError e) {
            }
        }
    }

    /**
     * Renders the chart into an image of the given size on a white background.
     */
    private synchronized BufferedImage plot(int width, int height, ChartData data, ChartConfiguration chartConfig) {

        // Both fields are updated before the renderer is created or reused, because the renderer
        // reads them through the shared provider.
        provider.setData(data);
        provider.setConfig(chartConfig);
        if (visualizationReportable == null) {
            visualizationReportable = new VisualizationReportable(provider);
            // The listener is registered only on the process that created the renderer; when it
            // stops, rendering is finished and the field is cleared, so the next run builds a new
            // renderer.
            getProcess().addProcessStateListener((ProcessStoppedListener) process -> {
                synchronized (PlotHtml5Chart.class) {
                    if (visualizationReportable != null) {
                        visualizationReportable.finishRendering();
                        visualizationReportable = null;
                    }
                }
            });
        }
        // The requested size is passed through getRenderWidth and getRenderHeight before
        // prepareRendering and render are called.
        visualizationReportable.getRenderWidth(width);
        visualizationReportable.getRenderHeight(height);
        visualizationReportable.prepareRendering();

        // TYPE_INT_RGB has no alpha channel, so the canvas is filled white first and any area the
        // chart leaves unpainted stays white.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = (Graphics2D) img.getGraphics();
        graphics.setColor(Colors.WHITE);
        graphics.fillRect(0, 0, width, height);
        visualizationReportable.render(graphics, width, height);
        return img;
    }

    /**
     * Checks if a location is provided. If the name has a supported suffix, this location is returned. Otherwise the
     * proper suffix is added to the location.
     */
    private String checkLocation(String locationName) {
        // Blank or whitespace-only names return null, which means the image is not stored; for
        // example "plots/a" becomes "plots/a.png".
        if (StringUtils.trimToNull(locationName) == null) {
            return null;
        } else {
            String pngSuffix = ".png";
            // The suffix check ignores case, so "A.PNG" is kept unchanged rather than becoming
            // "A.PNG.png".
            return locationName.toLowerCase(Locale.ENGLISH).endsWith(pngSuffix) ? locationName
                    : locationName + pngSuffix;
        }
    }
}
