/*
 * Erodes the input image with a rectangular structuring element whose width and height come from
 * the parameters, so bright regions shrink and dark ones grow. The base class passes in the matrix
 * and delivers the result.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ErodeImageOperator extends AbstractSingleImageTransformer {

    // operator parameter
    public static final String PARAMETER_EROSION_WIDTH = "erosion_width";
    public static final String PARAMETER_EROSION_HEIGHT = "erosion_height";

    public ErodeImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the eroded image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {

        /* get values from parameters */
        int erosionHeight = getParameterAsInt(PARAMETER_EROSION_HEIGHT);
        int erosionWidth = getParameterAsInt(PARAMETER_EROSION_WIDTH);

        // method body
        Mat resultMat = new Mat();
        // Size takes the width first. With 10 by 10, each output pixel becomes the minimum of the
        // input pixels under that block.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(erosionWidth, erosionHeight));
        Imgproc.erode(originalMat, resultMat, element);
        return resultMat;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // operator parameters

        types.add(new ParameterTypeInt(PARAMETER_EROSION_WIDTH,
                "the size of erosion",
                1,
                Integer.MAX_VALUE,
                10));

        types.add(new ParameterTypeInt(PARAMETER_EROSION_HEIGHT,
                "the size of erosion",
                1,
                Integer.MAX_VALUE,
                10));

        return types;
    }
}
