/*
 * Cuts a rectangular region out of the input image. The region's top-left corner x, y and its
 * width and height come from the parameters. The base class supplies the matrix and delivers the
 * region as the new image.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class CropImageOperator extends AbstractSingleImageTransformer {

    // operator parameter
    public static final String PARAMETER_X = "x";
    public static final String PARAMETER_Y = "y";
    public static final String PARAMETER_WIDTH = "width";
    public static final String PARAMETER_HEIGHT = "height";

    public CropImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the cropped region of the image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {
        /* get values from parameters */
        int x = getParameterAsInt(PARAMETER_X);
        int y = getParameterAsInt(PARAMETER_Y);
        int width = getParameterAsInt(PARAMETER_WIDTH);
        int height = getParameterAsInt(PARAMETER_HEIGHT);

        // For example, x 10, y 20, width 50 and height 40 cover columns 10 to 59 and rows 20 to
        // 59. A width or height of 0 gives an empty region, which the base class then rejects as a
        // failed transformation.
        Rect rect = new Rect(x, y, width, height);
        // submat returns a view that shares pixel data with the original matrix rather than a
        // copy.
        return originalMat.submat(rect);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // operator parameters
        types.add(new ParameterTypeInt(PARAMETER_X,
                PARAMETER_X,
                0,
                Integer.MAX_VALUE));

        types.add(new ParameterTypeInt(PARAMETER_Y,
                PARAMETER_Y,
                0,
                Integer.MAX_VALUE));

        types.add(new ParameterTypeInt(PARAMETER_WIDTH,
                PARAMETER_WIDTH,
                0,
                Integer.MAX_VALUE));

        types.add(new ParameterTypeInt(PARAMETER_HEIGHT,
                PARAMETER_HEIGHT,
                0,
                Integer.MAX_VALUE));

        return types;
    }
}
