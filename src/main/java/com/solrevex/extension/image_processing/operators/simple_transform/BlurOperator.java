/*
 * Blurs the input image either with a median filter of one square size or with a normalized box
 * filter of separate width and height. The chosen method name, read as a string, picks the branch
 * in applyTransformation. getParameterTypes shows only the size parameters that belong to the
 * selected method.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurOperator extends AbstractSingleImageTransformer {

    // parameters of the operator as strings
    public static final String PARAMETER_METHOD = "blurring_method";
    public static final String PARAMETER_KERNEL_SIZE = "kernel_size";
    public static final String PARAMETER_KERNEL_WIDTH = "kernel_width";
    public static final String PARAMETER_KERNEL_HEIGHT = "kernel_height";

    // values of the parameter
    public static final String MEDIAN_BLUR = "median";
    public static final String NORMALIZED_BOX_BLUR = "normalized_box";
    /**
     * The category parameter returns one of these strings, and applyTransformation compares it
     * against the same constants.
     */
    public static String[] availableBlurringMethods = {MEDIAN_BLUR, NORMALIZED_BOX_BLUR};

    /**
     * everything works as default an we should not do any changes here
     *
     * @param description
     */
    public BlurOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Blurs an image using a median or a normalized box filter.
     *
     * @param originalMat the input image
     * @return the blurred image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws OperatorException {

        Mat dst = new Mat();
        // If the method matches neither constant, dst stays empty and the base class then rejects
        // the empty result.
        if (getParameterAsString(PARAMETER_METHOD).equals(MEDIAN_BLUR)) {

            int blurringSize = getParameterAsInt(PARAMETER_KERNEL_SIZE);
            // Median filtering needs an odd window centered on the pixel. For example, 4 % 2 == 0
            // raises a user error, while 3 or 5 pass.
            if (blurringSize % 2 == 0) {
                throw new UserError(this, "image_processing.median_blur_has_to_be_odd");
            }
            Imgproc.medianBlur(originalMat, dst, blurringSize);
        } else if (getParameterAsString(PARAMETER_METHOD).equals(NORMALIZED_BOX_BLUR)) {
            // Each output pixel is the mean of a width by height window. With width 5 and height
            // 3, that is the average of 15 pixels.
            Imgproc.blur(originalMat, dst, new Size(getParameterAsInt(PARAMETER_KERNEL_WIDTH), getParameterAsInt(PARAMETER_KERNEL_HEIGHT)));
        }

        return dst;
    }

    /**
     * adds all parameters to the operator
     *
     * @return the parameter types
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameters = super.getParameterTypes();

        parameters.add(new ParameterTypeCategory(
                PARAMETER_METHOD,
                "what method to use for blurring",
                availableBlurringMethods, 0));

        ParameterType kernelSize = new ParameterTypeInt(
                PARAMETER_KERNEL_SIZE,
                "Size of the blurring, the bigger the more you blur.",
                1, Integer.MAX_VALUE, 3);
        ParameterType kernelWidth = new ParameterTypeInt(
                PARAMETER_KERNEL_WIDTH,
                "Size of the blurring, the bigger the more you blur.",
                1, Integer.MAX_VALUE, 3);
        ParameterType kernelHeight = new ParameterTypeInt(
                PARAMETER_KERNEL_HEIGHT,
                "Size of the blurring, the bigger the more you blur.",
                1, Integer.MAX_VALUE, 3);

        // Each size parameter is shown only for the method that reads it: kernel_size for median,
        // and kernel_width and kernel_height for normalized box.
        kernelSize.registerDependencyCondition(
                new EqualStringCondition(this,
                        PARAMETER_METHOD,
                        true,
                        MEDIAN_BLUR));
        kernelWidth.registerDependencyCondition(
                new EqualStringCondition(this,
                        PARAMETER_METHOD,
                        true,
                        NORMALIZED_BOX_BLUR));
        kernelHeight.registerDependencyCondition(
                new EqualStringCondition(this,
                        PARAMETER_METHOD,
                        true,
                        NORMALIZED_BOX_BLUR));

        // The parameters appear in this order, with the height listed before the width.
        parameters.add(kernelSize);
        parameters.add(kernelHeight);
        parameters.add(kernelWidth);
        return parameters;
    }
}
