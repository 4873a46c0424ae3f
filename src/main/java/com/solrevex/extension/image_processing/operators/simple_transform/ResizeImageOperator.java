/*
 * Scales the input image to a fixed width and height taken from the parameters, without keeping
 * the aspect ratio. The base class passes in the matrix and delivers the resized image.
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

/**
 * Operator for resizing the input image in its dimension
 */
public class ResizeImageOperator extends AbstractSingleImageTransformer {

    protected static final String PARAMETER_WIDTH = "width";
    protected static final String PARAMETER_HEIGHT = "height";

    public ResizeImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * @param originalMat the input image
     * @return the resized image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {
        Mat resultMat = new Mat();

        int width = getParameterAsInt(PARAMETER_WIDTH);
        int height = getParameterAsInt(PARAMETER_HEIGHT);

        // Size takes the width first, then the height. With the defaults, a 200 by 100 image
        // becomes 100 by 100, squeezing it horizontally, using OpenCV's default bilinear
        // interpolation.
        Imgproc.resize(originalMat, resultMat, new Size(width, height));
        return resultMat;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameters = super.getParameterTypes();

        // target width
        ParameterType widthParam = new ParameterTypeInt(PARAMETER_WIDTH, "Resize images width to this value.", 0, Integer.MAX_VALUE, 100);
        widthParam.setExpert(false);
        parameters.add(widthParam);

        // target height
        ParameterType heightParam = new ParameterTypeInt(PARAMETER_HEIGHT, "Resize images height to this value.", 0, Integer.MAX_VALUE, 100);
        heightParam.setExpert(false);
        parameters.add(heightParam);

        return parameters;
    }
}
