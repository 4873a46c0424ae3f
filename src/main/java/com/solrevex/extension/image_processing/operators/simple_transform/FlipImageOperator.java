package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * flips an image horizontally, vertically or around both axes
 */
public class FlipImageOperator extends AbstractSingleImageTransformer {

    protected static final String PARAMETER_FLIP_MODE = "flip_mode";

    /** modes for flipping parameter, used to create list of available modes */
    enum FlipMode {
        Horizontal,
        Vertical,
        Both
    }

    public FlipImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * @param originalMat the input image
     * @return the flipped image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {
        // -1 flips around both axes
        int flipMode = -1;
        // In OpenCV's codes, 1 mirrors around the vertical axis (left to right), 0 mirrors around
        // the horizontal axis (upside down), and -1 does both.
        switch (FlipMode.valueOf(getParameterAsString(PARAMETER_FLIP_MODE))) {
            case Horizontal:
                flipMode = 1;
                break;
            case Vertical:
                flipMode = 0;
                break;
            case Both:
                break;
            default:
                break;
        }

        // method body
        Mat resultMat = new Mat();
        Core.flip(originalMat, resultMat, flipMode);
        return resultMat;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameters = super.getParameterTypes();

        // flip mode
        ParameterType flipParam = new ParameterTypeCategory(PARAMETER_FLIP_MODE, "Type of flip to execute.",
                ArrayUtils.toStringArray(FlipMode.values()), 0, false);
        parameters.add(flipParam);

        return parameters;
    }
}
