package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Converts a color image to one greyscale channel.
 */
public class ColorConversionOperator extends AbstractSingleImageTransformer {
    public ColorConversionOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * converts the image to greyscale
     *
     * @param originalMat the input image
     * @return the greyscale image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) {
        int channels = originalMat.channels();
        // The input Mat is returned unchanged here, so both output ports carry the same matrix
        // data.
        if (channels == 1) {
            // image is already in greyscale, so there is nothing to do
            return originalMat;
        } else {
            Mat resultMat = new Mat();
            // This assumes the color channels are in BGR order.
            Imgproc.cvtColor(originalMat, resultMat, Imgproc.COLOR_BGR2GRAY);
            return resultMat;
        }
    }
}
