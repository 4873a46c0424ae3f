/*
 * Inverts every bit of each pixel of the input image, so for 8-bit images each value v becomes 255
 * minus v.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class InvertImageOperator extends AbstractSingleImageTransformer {
    public InvertImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the bitwise inverted image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) {
        Mat resultMat = new Mat();
        // For example, 200 becomes 55 and 0 becomes 255.
        Core.bitwise_not(originalMat, resultMat);
        return resultMat;
    }
}
