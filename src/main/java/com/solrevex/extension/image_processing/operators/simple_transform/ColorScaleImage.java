package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * scales color of an image
 */
public class ColorScaleImage extends AbstractSingleImageTransformer {

    /**
     * The parameters set the new range the pixel values are stretched into.
     */
    protected static final String PARAMETER_MIN = "minimum";
    protected static final String PARAMETER_MAX = "maximum";

    public ColorScaleImage(OperatorDescription description) {
        super(description);
    }

    /**
     * @param originalMat the greyscale input image
     * @return the image scaled to the new color range
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws OperatorException {

        // new result mats, otherwise the input image would be changed
        Mat ZeroOneMat = new Mat();
        Mat scaledMat = new Mat();

        /* get values from parameters */
        double min = getParameterAsDouble(PARAMETER_MIN);
        double max = getParameterAsDouble(PARAMETER_MAX);

        // The check only sees the channel count. A single-channel image of any depth passes.
        if (originalMat.channels() > 1) {
            throw new UserError(this, "image_processing.requires_greyscale", "None");
        }

        // scale values to 0...1, into a float matrix (an integer one would round them to 0 or 1)
        double maxPixelValue = Core.minMaxLoc(originalMat).maxVal;
        Core.divide(originalMat, new Scalar(maxPixelValue), ZeroOneMat, 1, Math.max(originalMat.depth(), CvType.CV_32F));

        // scale to new color scale
        Core.multiply(ZeroOneMat, new Scalar(max - min), scaledMat);
        // Adding in place into scaledMat is fine because the operation works per element.
        Core.add(scaledMat, new Scalar(min), scaledMat);

        return scaledMat;
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> parameters = super.getParameterTypes();

        // lower bound of the new color scale
        ParameterType minParam = new ParameterTypeDouble(PARAMETER_MIN, "Color rescaling with minimum value.", -Double.MAX_VALUE, Double.MAX_VALUE, 0);
        minParam.setExpert(false);
        parameters.add(minParam);

        // upper bound of the new color scale
        ParameterType maxParam = new ParameterTypeDouble(PARAMETER_MAX, "Color rescaling with maximum value.", -Double.MAX_VALUE, Double.MAX_VALUE, 1);
        maxParam.setExpert(false);
        parameters.add(maxParam);

        return parameters;
    }
}
