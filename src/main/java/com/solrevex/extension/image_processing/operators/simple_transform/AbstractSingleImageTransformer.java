package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import org.opencv.core.Mat;

/**
 * abstract base class for {@link Operator}s which apply an transformation onto images.
 * subclasses implement the transformation in {@link #applyTransformation(Mat)}.
 * the new image is delivered on the first output port. if the second port is connected,
 * the original image is delivered there
 */
public abstract class AbstractSingleImageTransformer extends Operator {
    /* input for a single image */
    public InputPort imageInput = getInputPorts().createPort("image input", ImageIOObject.class);

    /* modified image data */
    public OutputPort imageOutput = getOutputPorts().createPort("image output");

    /* original image data */
    public OutputPort oriOutput = getOutputPorts().createPort("ori");

    /**
     * Both outputs pass the input's metadata through, so downstream operators see an image on each
     * port before execution.
     */
    public AbstractSingleImageTransformer(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(imageInput, imageOutput);
        getTransformer().addPassThroughRule(imageInput, oriOutput);
    }

    /**
     * reads the input image, transforms it and delivers the result and, if requested, the original image
     *
     * @throws OperatorException
     */
    public void doWork() throws OperatorException {
        /* read the image which is saved in an object */
        ImageIOObject imageIOObject = imageInput.getData(ImageIOObject.class);
        // The original matrix goes to applyTransformation as is, and subclasses write into a new
        // Mat so that the image on the ori port stays unchanged.
        Mat originalMat = imageIOObject.getImageMatrix();

        Mat transformedMat = applyTransformation(originalMat);

        // safety check if something went wrong
        // e.g. the operation returned an empty mat
        if (transformedMat.empty()) {
            throw new OperatorException(
                    "Image transformation failed for an unknown reason and returned an empty image");
        } else {
            // save the new image
            imageOutput.deliver(new ImageIOObject(transformedMat));

            // deliver original image
            if (oriOutput.isConnected()) {
                oriOutput.deliver(imageIOObject);
            }
        }
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the transformed image
     */
    public abstract Mat applyTransformation(Mat originalMat) throws  OperatorException;
}
