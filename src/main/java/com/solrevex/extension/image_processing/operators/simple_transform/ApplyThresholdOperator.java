/*
 * Thresholds each pixel of the input image with OpenCV, using one of six methods chosen by
 * category index, plus a threshold and a maximum value read from the parameters. The base class
 * calls applyTransformation with the input matrix. getParameterTypes declares the three parameters
 * it reads and shows the maximum value only for the methods that write it into pixels.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.extension.image_processing.operators.util.OpenCVErrorParser;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ApplyThresholdOperator extends AbstractSingleImageTransformer {

    // operator parameter
    public static final String PARAMETER_THRESHOLD = "threshold";
    public static final String MAX_VAL = "max_value";
    public static final String METHOD = "method";
    /**
     * Entry order matters: the category parameter yields an index into this array, and the same
     * index selects the OpenCV flag in METHOD_MAPPING, so both arrays must stay aligned.
     */
    public static final String[] AVAILABLE_METHODS = {"Binary", "Binary Inverted", "Trunc", "Threshold to Zero",
            "Threshold to zero inverted", "OTSU (automatic)"};

    /**
     * Indexed by the chosen method. For example, "Trunc" is entry 2 and maps to THRESH_TRUNC,
     * which caps every pixel above the threshold at the threshold itself.
     */
    private static final int[] METHOD_MAPPING = {
            Imgproc.THRESH_BINARY,
            Imgproc.THRESH_BINARY_INV,
            Imgproc.THRESH_TRUNC,
            Imgproc.THRESH_TOZERO,
            Imgproc.THRESH_TOZERO_INV,
            Imgproc.THRESH_OTSU
    };

    public ApplyThresholdOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * concrete implementation
     *
     * @param originalMat the input image
     * @return the thresholded image
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {

        /* get values from parameters */
        int threshold = getParameterAsInt(PARAMETER_THRESHOLD);
        int max_eval = getParameterAsInt(MAX_VAL);
        // getParameterAsInt on a category parameter returns the chosen index, 0 to 5, which is
        // turned into the OpenCV flag here.
        int method = METHOD_MAPPING[getParameterAsInt(METHOD)];

        Mat resultMat = new Mat();

        // method body
        try {
            // With THRESH_BINARY, threshold 100 and max 255, a pixel of 120 becomes 255 and one of
            // 80 becomes 0. With OTSU, OpenCV computes the threshold itself, so the threshold
            // parameter has no effect there.
            Imgproc.threshold(originalMat, resultMat, threshold, max_eval, method);
            return resultMat;
        } catch (Exception e) {
            // Any OpenCV failure is turned into an operator error built from the exception
            // message.
            throw OpenCVErrorParser.parseError(e.getMessage(), this);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // operator parameters
        ParameterType method = new ParameterTypeCategory(METHOD, "thresholding method to use", AVAILABLE_METHODS, 0);

        // The threshold is at least 1 and defaults to 1, so pixels of 0 and 1 fall on different
        // sides by default.
        ParameterType threshold = new ParameterTypeInt(PARAMETER_THRESHOLD,
                PARAMETER_THRESHOLD,
                1,
                Integer.MAX_VALUE,
                1);

        // max value is only shown for the binary methods
        ParameterType maxValueParam = new ParameterTypeInt(MAX_VAL,
                MAX_VAL,
                1,
                Integer.MAX_VALUE,
                1);
        // Only Binary, Binary Inverted and OTSU (indices 0, 1 and 5) write max_value into pixels, so the
        // parameter is hidden for the other methods.
        maxValueParam.registerDependencyCondition(
                new EqualStringCondition(this,
                        METHOD,
                        true,
                        AVAILABLE_METHODS[0],
                        AVAILABLE_METHODS[1],
                        AVAILABLE_METHODS[5]));

        types.add(method);
        types.add(threshold);
        types.add(maxValueParam);
        return types;
    }
}
