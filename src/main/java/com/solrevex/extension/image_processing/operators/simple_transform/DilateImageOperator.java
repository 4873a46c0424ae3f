/*
 * Dilates the input image with a rectangular structuring element whose width and height come from
 * the parameters, so bright regions grow. The base class passes in the matrix and delivers the
 * result.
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

public class DilateImageOperator extends AbstractSingleImageTransformer {

    // operator parameter
    public static final String PARAMETER_DILATION_WIDTH = "dilation_width";
    public static final String PARAMETER_DILATION_HEIGHT = "dilation_height";

    public DilateImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the dilated image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {
        /* get values from parameters */
        int dilationWidth = getParameterAsInt(PARAMETER_DILATION_WIDTH);
        int dilationHeight = getParameterAsInt(PARAMETER_DILATION_HEIGHT);

        // method body
        Mat resultMat = new Mat();
        // With width 10 and height 10, the element is a 10 by 10 block, and each output pixel
        // becomes the maximum of the input pixels under that block.
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(dilationWidth, dilationHeight));
        Imgproc.dilate(originalMat, resultMat, element);
        return resultMat;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // operator parameters

        types.add(new ParameterTypeInt(PARAMETER_DILATION_WIDTH,
                "the size of dilation",
                1,
                Integer.MAX_VALUE,
                10));

        types.add(new ParameterTypeInt(PARAMETER_DILATION_HEIGHT,
                "the size of dilation",
                1,
                Integer.MAX_VALUE,
                10));

        return types;
    }
}
