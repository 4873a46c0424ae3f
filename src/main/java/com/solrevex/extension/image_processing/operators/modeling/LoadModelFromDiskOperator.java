/*
 * Builds an OpenCVImageIOModel from model files on disk, choosing one of five OpenCV Dnn readers
 * by the file_type category. Each reader takes its own path parameters, loads the network and
 * records the model file, an optional config file and a type label equal to the category value.
 * After loading, doWork optionally sets a fixed input width and height and, when the class_mapping
 * port is connected, fills id-to-name mappings from that table. getParameterTypes ties each path
 * parameter to the file type it belongs to, so only the fields for the chosen format apply.
 */
package com.solrevex.extension.image_processing.operators.modeling;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.reader.MixedRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.extension.image_processing.ioobject.model.ImageIOModel;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

/**
 * Reads a Model from Disk
 */
public class LoadModelFromDiskOperator extends Operator {

    public static final String PARAMETER_CAFFEE_MODEL_PATH = "caffee_model_path";
    public static final String PARAMETER_CAFFEE_PROTO_TXT = "caffee_proto_txt";
    public static final String PARAMETER_ONNX_MODEL_PATH = "onnx_model_path";

    public static final String PARAMETER_PB_FILE = "pb_file";

    public static final String PARAMETER_PB_TXT_FILE = "pbtxt_file";
    public static final String PARAMETER_DARKNET_CONFIG = "darknet_config";
    public static final String PARAMETER_DARKNET_WEIGHTS = "darknet_weights";
    public static final String PARAMETER_TORCH_MODEL = "torch_file";
    public static final String PARAMETER_TORCH_ISBINARY = "is_binary";

    public static final String PARAMETER_DEFINE_SIZE = "define_size";
    public static final String PARAMETER_WIDTH = "width";
    public static final String PARAMETER_HEIGHT = "height";
    /**
     * The selected category value is compared as a string in doWork, so the entries of
     * PARAMETER_MODEL_TYPES and the switch cases must be spelled identically.
     */
    private static final String PARAMETER_MODEL = "file_type";
    /**
     * Order matters: the default index 2 in getParameterTypes picks "ONNX".
     */
    private static final String[] PARAMETER_MODEL_TYPES = {"Caffe", "DARKNET", "ONNX", "Tensorflow", "Torch"};
    public static final String PARAMETER_ID_ATTRIBUTE = "id_attribute";
    public static final String PARAMETER_NAME_ATTRIBUTE = "name_attribute";


    /**
     * Optional port with no fixed type; doWork reads it as an IOTable only when it is connected.
     */
    InputPort exaInput = getInputPorts().createPort("class_mapping");

    OutputPort modOut = getOutputPorts().createPort("model");

    public LoadModelFromDiskOperator(OperatorDescription description) {
        super(description);
        // Declares at design time that the model port yields an ImageIOModel, before any file is
        // read.
        getTransformer().addGenerationRule(modOut, ImageIOModel.class);
    }

    @Override
    public void doWork() throws OperatorException {
        OpenCVImageIOModel model;
        try {
            // The default branch throws instead of assigning, which also keeps model definitely
            // assigned for the code after the switch.
            switch (getParameterAsString(PARAMETER_MODEL)) {
                case "Caffe":
                    model = readCaffe();
                    break;
                case "ONNX":
                    model = readONNX();
                    break;
                case "Tensorflow":
                    model = readTensorflow();
                    break;
                case "DARKNET":
                    model = readFromDarkNet();
                    break;
                case "Torch":
                    model = readFromTorch();
                    break;
                default:
                    throw new OperatorException("Wrong model type");
            }
        } catch (IOException e) {
            // Only the message text of the reader's IOException is carried into the
            // OperatorException.
            throw new OperatorException("Cannot read model: " + e.getMessage());
        }
        // Height is set before width, both from parameters with a minimum of 1; with define_size
        // off neither is touched and the model keeps whatever size it already holds.
        if (getParameterAsBoolean(PARAMETER_DEFINE_SIZE)) {
            model.setHeight(getParameterAsInt(PARAMETER_HEIGHT));
            model.setWidth(getParameterAsInt(PARAMETER_WIDTH));
        }
        // Without a connected class_mapping port no table is read and no mapping is added.
        if (exaInput.isConnected()) {
            addClassMappings(model);
        }
        modOut.deliver(model);
    }

    /**
     * Looks up both columns by the attribute names chosen in the parameters, then walks every row
     * once in table order and registers each id with its name; an empty table adds nothing.
     */
    private void addClassMappings(ImageIOModel model) throws UserError {
        IOTable table = exaInput.getData(IOTable.class);

        String idName = this.getParameterAsString(PARAMETER_ID_ATTRIBUTE);
        String nameName = this.getParameterAsString(PARAMETER_NAME_ATTRIBUTE);
        int idIndex = table.getTable().index(idName);
        int nameIndex = table.getTable().index(nameName);
        MixedRowReader mrr = Readers.mixedRowReader(table.getTable());
        while (mrr.hasRemaining()) {
            mrr.move();
            // The id column is read as a double and cast, so a fraction is truncated toward zero:
            // 3.7 becomes class 3.
            int id = (int) mrr.getNumeric(idIndex);
            String name = mrr.getObject(nameIndex, String.class);
            model.addClassMapping(id, name);
        }
    }


    /**
     * The Caffe reader takes the prototxt path first and the weights path second; the File objects
     * only wrap the paths and are stored on the model.
     */
    private OpenCVImageIOModel readCaffe() throws UndefinedParameterError, IOException {
        String protoPath = this.getParameterAsString(PARAMETER_CAFFEE_PROTO_TXT);
        String modelPath = this.getParameterAsString(PARAMETER_CAFFEE_MODEL_PATH);
        File protoTxtFile = new File(protoPath);
        File modelFile = new File(modelPath);

        Net net = Dnn.readNetFromCaffe(protoPath, modelPath);
        return new OpenCVImageIOModel(net, modelFile, protoTxtFile, "Caffe");
    }

    /**
     * An ONNX model is a single file, so the config slot of the model is null.
     */
    private OpenCVImageIOModel readONNX() throws UndefinedParameterError, IOException {
        String modelPath = this.getParameterAsString(PARAMETER_ONNX_MODEL_PATH);
        File modelFile = new File(modelPath);
        Net net = Dnn.readNetFromONNX(modelPath);
        return new OpenCVImageIOModel(net, modelFile, null, "ONNX");
    }

    /**
     * The Tensorflow reader takes the .pb model path first and the .pbtxt config path second.
     */
    private OpenCVImageIOModel readTensorflow() throws UndefinedParameterError, IOException {
        String modelPath = this.getParameterAsString(PARAMETER_PB_FILE);
        String configpath = this.getParameterAsString(PARAMETER_PB_TXT_FILE);
        File modelFile = new File(modelPath);
        File configFile = new File(configpath);
        Net net = Dnn.readNetFromTensorflow(modelPath, configpath);
        return new OpenCVImageIOModel(net, modelFile, configFile, "Tensorflow");
    }

    /**
     * The Darknet reader takes the cfg path first and the weights second, while OpenCVImageIOModel
     * stores the model file before the config file.
     */
    private OpenCVImageIOModel readFromDarkNet() throws UndefinedParameterError, IOException {
        String cfgPath = this.getParameterAsString(PARAMETER_DARKNET_CONFIG);
        String modelPath = this.getParameterAsString(PARAMETER_DARKNET_WEIGHTS);
        File configPath = new File(cfgPath);
        File modelFile = new File(modelPath);
        Net net = Dnn.readNetFromDarknet(cfgPath, modelPath);
        return new OpenCVImageIOModel(net, modelFile, configPath, "DARKNET");
    }

    /**
     * The boxed Boolean is unboxed for readNetFromTorch; a Torch model has no config file, so that
     * slot is null.
     */
    private OpenCVImageIOModel readFromTorch() throws UndefinedParameterError, IOException {
        String modelPath = this.getParameterAsString(PARAMETER_TORCH_MODEL);
        Boolean isBinary = this.getParameterAsBoolean(PARAMETER_TORCH_ISBINARY);
        File modelFile = new File(modelPath);
        Net net = Dnn.readNetFromTorch(modelPath, isBinary);
        return new OpenCVImageIOModel(net, modelFile, null, "Torch");
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Default index 2 selects "ONNX" from PARAMETER_MODEL_TYPES.
        types.add(new ParameterTypeCategory(
                PARAMETER_MODEL,
                "what kind of model to read",
                PARAMETER_MODEL_TYPES,
                2
        ));

        // Each file parameter registers an EqualStringCondition on file_type, so it applies only
        // when that exact category value is selected; Tensorflow, Darknet and Caffe each need two
        // files, ONNX and Torch one.
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_PB_FILE,
                        "path to tensorflow file",
                        "pb",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Tensorflow")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_PB_TXT_FILE,
                        "path to tensorflow file",
                        "pbtxt",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Tensorflow")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_ONNX_MODEL_PATH,
                        "path to onnx model",
                        "onnx",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "ONNX")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_DARKNET_CONFIG,
                        "path to darknet config",
                        "cfg",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "DARKNET")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_DARKNET_WEIGHTS,
                        "path to darknet config",
                        "cfg",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "DARKNET")));

        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_CAFFEE_MODEL_PATH,
                        "path to model",
                        "caffemodel",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Caffe")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_CAFFEE_PROTO_TXT,
                        "path to proto txt",
                        "prototxt",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Caffe")));
        types.add(getTypeWithCondition(new ParameterTypeFile(
                        PARAMETER_TORCH_MODEL,
                        "path to model",
                        "bin",
                        true
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Torch")));

        // Torch also gets the binary flag, default false, under the same condition as its model
        // file.
        types.add(getTypeWithCondition(
                new ParameterTypeBoolean(
                        PARAMETER_TORCH_ISBINARY,
                        "Set to true if it is a binary model",
                        false
                ),
                new EqualStringCondition(this, PARAMETER_MODEL, true, "Torch")));

        //add class dictionary mapping
        types.add(getTypeWithCondition(
                new ParameterTypeAttribute(PARAMETER_NAME_ATTRIBUTE, "name of the name attribute", exaInput, 1),
                new PortConnectedCondition(this, () -> exaInput, true, true)));
        // Both attribute selectors are bound to the class_mapping port and registered with a
        // PortConnectedCondition on it, matching the isConnected check in doWork.
        types.add(getTypeWithCondition(
                new ParameterTypeAttribute(PARAMETER_ID_ATTRIBUTE, "name of the id attribute", exaInput, 3),
                new PortConnectedCondition(this, () -> exaInput, true, true)));

        // define_size defaults to true, so height and width are applied unless it is turned off;
        // both size parameters depend on it through a BooleanParameterCondition.
        types.add(new ParameterTypeBoolean(PARAMETER_DEFINE_SIZE, "Define size", true));
        types.add(getTypeWithCondition(
                new ParameterTypeInt(PARAMETER_HEIGHT,
                        "Required Width",
                        1,
                        Integer.MAX_VALUE), new BooleanParameterCondition(this, PARAMETER_DEFINE_SIZE, true, true)));
        types.add(getTypeWithCondition(
                new ParameterTypeInt(PARAMETER_WIDTH,
                        "Required Width",
                        1,
                        Integer.MAX_VALUE), new BooleanParameterCondition(this, PARAMETER_DEFINE_SIZE, true, true)));

        return types;
    }

    /**
     * Registers the condition on the given type and returns the same instance, so a type can be
     * built, conditioned and added in one expression.
     */
    private ParameterType getTypeWithCondition(ParameterType type, ParameterCondition condition) {
        type.registerDependencyCondition(condition);
        return type;
    }

}
