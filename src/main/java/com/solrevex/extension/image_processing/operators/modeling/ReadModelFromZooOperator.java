/*
 * Provides Darknet YOLO models from a local cache, downloading the config and weights for the
 * chosen model name on first use. doWork first makes sure both files exist and loads the network
 * through OpenCV, then reads the cached config text, optionally parses width and height from it,
 * adds class names for yolov3 from a bundled list, and delivers both the model and the config text
 * as a Document. getConfig relies on the .cfg that getDarknetModel stored, so that order must
 * hold. All cache paths come from getModelDirectory, which both steps call with the same model
 * name.
 */
package com.solrevex.extension.image_processing.operators.modeling;

import com.solrevex.extension.image_processing.ioobject.model.ImageIOModel;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.FileSystemService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

/**
 * Read Object Detection Models from the model Zoo
 */
public class ReadModelFromZooOperator extends Operator {

    public static final String PARAMETER_MODEL_NAME = "model_name";
    public static final String PARAMETER_READ_TIME_OUT = "read_time_out";

    public static final String PARAMETER_USE_DIMENSIONS = "use_dimensions";

    /**
     * Each name becomes part of both download addresses and of the local file names, e.g. yolov3
     * gives yolov3.cfg and yolov3.weights.
     */
    public static final String YOLOV3 = "yolov3";
    public static final String YOLOV3TINY = "yolov3-tiny";
    public static final String YOLOV2 = "yolov2";
    public static final String ZOODIR = "ZooFiles";


    public static final String[] PARAMETER_AVAILABLE_MODELS = {YOLOV2, YOLOV3TINY, YOLOV3};

    /**
     * mod carries the loaded network, cfg the raw config text.
     */
    public OutputPort modPort = getOutputPorts().createPort("mod");
    public OutputPort configPort = getOutputPorts().createPort("cfg");

    public ReadModelFromZooOperator(OperatorDescription description) {
        super(description);
        // Declares the output types at design time, before anything is downloaded.
        getTransformer().addGenerationRule(modPort, ImageIOModel.class);
        getTransformer().addGenerationRule(configPort, Document.class);
    }

    @Override
    public void doWork() throws OperatorException {

        String modelName = this.getParameterAsString(PARAMETER_MODEL_NAME);

        OpenCVImageIOModel model;

        try {
            // Must run before getConfig, because getConfig reads the .cfg that this step downloads
            // when it is missing.
            model = getDarknetModel(modelName);
        } catch (IOException e) {
            throw new OperatorException("Error in retrieving the model: " + e.getMessage());
        }

        String cfgString = getConfig(modelName);

        // use_dimensions defaults to true; a config containing width=416 and height=416 gives a
        // model size of 416 by 416.
        if (getParameterAsBoolean(PARAMETER_USE_DIMENSIONS)) {
            int width = getConfigAsInt(cfgString, "width");
            int height = getConfigAsInt(cfgString, "height");
            model.setWidth(width);
            model.setHeight(height);
        }
        // The returned object is the same instance, now with any mappings added.
        model = addClassMapping(model, modelName);
        modPort.deliver(model);
        configPort.deliver(new Document(cfgString));
    }

    private OpenCVImageIOModel getDarknetModel(String modelName) throws IOException, UndefinedParameterError {
        int readTimeOut = this.getParameterAsInt(PARAMETER_READ_TIME_OUT);
        URL weightsURL = new URL("https://models.example/media/files/" + modelName + ".weights");
        URL configURL = new URL("https://raw.githubusercontent.com/sampleuser/darknet/master/cfg/" + modelName + ".cfg");
        File modelDir = getModelDirectory(modelName);

        getLogger().log(Level.INFO, "Downloading: " + configURL.getPath());
        // A file already in the cache is reused without contacting the network; only absent files
        // are downloaded.
        File configFile = new File(FilenameUtils.concat(modelDir.getAbsolutePath(), modelName + ".cfg"));
        if (!configFile.exists()) {
            download(configURL, configFile, readTimeOut);
        }

        getLogger().log(Level.INFO, "Downloading: " + weightsURL.getPath());
        File weightsFile = new File(FilenameUtils.concat(modelDir.getAbsolutePath(), modelName + ".weights"));
        if (!weightsFile.exists()) {
            download(weightsURL, weightsFile, readTimeOut);
        }

        // Config path first, weights path second, both absolute.
        Net net = Dnn.readNetFromDarknet(configFile.getAbsolutePath(), weightsFile.getAbsolutePath());

        // Stored with the weights as model file, the cfg as config file and the label "DARKNET",
        // the same label the disk loader uses for that category.
        return new OpenCVImageIOModel(net, weightsFile, configFile, "DARKNET");
    }

    /**
     * Only yolov3 has a bundled class list; its lines become class ids in order from 0, so the
     * first line maps to 0 and the n-th to n-1. Any other name only logs a message and returns the
     * model unchanged.
     */
    private OpenCVImageIOModel addClassMapping(OpenCVImageIOModel model, String name) throws OperatorException {
        switch (name) {
            case "yolov3": {
                String path = "com/solrevex/extension/resources/additional_ressources/class_dictionaries/coco.names";

                InputStream is = this.getClass().getClassLoader().getResourceAsStream(path);

                int i = 0;
                // requireNonNull turns a missing resource into a NullPointerException, which the
                // IOException catch does not handle; the reader uses the platform default charset
                // because none is given.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNull(is)))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        model.addClassMapping(i, line);
                        i++;
                    }
                } catch (IOException e) {
                    throw new OperatorException(e.getMessage());
                }
                break;

            }
            default:
                getLogger().log(Level.INFO, "Cannot find Mapping for " + name + ". No class mapping added");
                break;
        }

        return model;
    }

    /**
     * Rebuilds the text line by line with a newline after each, so the result ends with one. A
     * read failure only prints the stack trace and returns what was gathered, possibly nothing,
     * which getConfigAsInt then rejects when use_dimensions is on.
     */
    private String getConfig(String modelName) {
        File modelDir = getModelDirectory(modelName);
        String filePath = FilenameUtils.concat(modelDir.getAbsolutePath(), modelName + ".cfg");
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentBuilder.toString();
    }


    /**
     * Finds the first "key=digits" in the whole text, with no spaces allowed around "=", and
     * strips the prefix: for key width and a line width=416 the match width=416 becomes "416" and
     * then 416. A missing key, or digits too large for int (NumberFormatException), ends as an
     * OperatorException.
     */
    private int getConfigAsInt(String config, String key) throws OperatorException {
        Pattern pattern = Pattern.compile(key + "=\\d+");
        Matcher matcher = pattern.matcher(config);
        try {
            boolean found = matcher.find();
            if (!found) {
                throw new OperatorException("Cannot find configuration: " + key + "in config file.");
            }
            String x = (matcher.group(0).replace((key + "="), ""));
            return Integer.parseInt(x);
        } catch (Exception e) {
            throw new OperatorException("Cannot find configuration: " + key + " " + e.getMessage());
        }
    }


    /**
     * Downloads into a ".part" file beside the target and moves it into place only when complete, so a broken-off
     * download is never taken for the file.
     */
    private static void download(URL url, File file, int readTimeOut) throws IOException {
        File part = new File(file.getAbsolutePath() + ".part");
        // The connection timeout is fixed at 10000 ms; the read timeout comes from the parameter,
        // and 0 reaches URLConnection, where it means no limit. A .part file left from an earlier
        // run is overwritten.
        FileUtils.copyURLToFile(url, part, 10000, readTimeOut);
        // REPLACE_EXISTING lets the move succeed even if the target file appeared meanwhile.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The resulting path is the plugin directory, then ZooFiles, then modelName. mkdirs creates
     * the missing levels.
     */
    private static File getModelDirectory(String modelName) {
        // getDarknetModel and getConfig both call this with the same model name, so they resolve
        // the same cache folder.
        File pluginSolreVexDir = FileSystemService.getPluginSolreVexDir("rmx_image_processing");
        File zooDir = new File(FilenameUtils.concat(pluginSolreVexDir.getAbsolutePath(), ZOODIR));
        File modelDir = new File(FilenameUtils.concat(zooDir.getAbsolutePath(), modelName));
        if (!modelDir.exists()) {
            modelDir.mkdirs();
        }
        return modelDir;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The default is the index of yolov3 in PARAMETER_AVAILABLE_MODELS, 2, looked up so that
        // reordering the array keeps yolov3 the default.
        types.add(new ParameterTypeCategory(
                PARAMETER_MODEL_NAME,
                "Model from the Zoo",
                PARAMETER_AVAILABLE_MODELS,
                ArrayUtils.indexOf(PARAMETER_AVAILABLE_MODELS, YOLOV3),
                false
        ));

        // Milliseconds, default 100000, passed unchanged to download as the read timeout for both
        // files.
        types.add(new ParameterTypeInt(
                PARAMETER_READ_TIME_OUT,
                "time out while reading the model from the web",
                0,
                Integer.MAX_VALUE,
                100000
        ));
        // Defaults to true, so width and height from the config are applied unless turned off.
        types.add(new ParameterTypeBoolean(PARAMETER_USE_DIMENSIONS,
                "use the dimensions from config",
                true));
        return types;
    }


}
