package com.solrevex.extension.image_processing.ioobject.model;

import com.solrevex.repository.versioned.JsonStorableIOObject;

import java.io.File;
import java.io.IOException;

import org.opencv.dnn.Net;

/**
 * Implements an IOObject that wraps a OpenCV Dnn.net along with additional metadata
 */
public class OpenCVImageIOModel extends ImageIOModel implements JsonStorableIOObject {

    /**
     * Type strings are matched exactly, case included, by OpenCVNetContainer.reconstructNet. A
     * Torch model is rebuilt from its stored bytes as a binary Torch file.
     */
    public static final String ONNX = "ONNX";
    public static final String DARKNET = "DARKNET";
    public static final String CAFFE = "Caffe";
    public static final String TENSORFLOW = "Tensorflow";
    public static final String TORCH = "Torch";


    /**
     * The net stored here may not be stored on disk, if it originates from a json storage (it will be reconstructed from it; however, to use it such an object must have its net member variable reset/reassigned in some way)
     */
    OpenCVNetContainer container;

//region Constructors

    /**
     * Creates an empty model object. Necessary for serialization.
     */
    public OpenCVImageIOModel() {
    }

    /**
     * Contains the Net and the Metadata that are required or useful to obtain predictions in the ImageProcessing extension
     */
        public OpenCVImageIOModel(Net net, File weightsFile, File configFile, String modelType) throws IOException{
            // The arguments arrive as weights then config, but the container takes config then
            // weights.
            container = new OpenCVNetContainer(net, configFile, weightsFile, modelType);
    }

    /**
     * Contains the Net and the Metadata that are required or useful to obtain predictions in the ImageProcessing extension
     */
    public OpenCVImageIOModel(Net net, File weightsFile, File configFile, String modelType, int width, int height) throws IOException{
        // OpenCVObjectDetector uses this width and height as the blob size only when height is
        // above 0.
        super(width, height);
        container = new OpenCVNetContainer(net, configFile, weightsFile, modelType);
    }

    //endregion


//region Getters / Setters

    public Net getNet() {
        // The no-argument constructor leaves container null, so this needs container to be set
        // first.
        return container.getNet();
    }

    //endregion



}
