/*
 * Combines two images of equal size and channel count pixel by pixel, using one of six arithmetic
 * operations chosen by name. doWork reads both ports, checks that channels and sizes match, and
 * converts the right image to the left image's type. It then applies the operation and delivers a
 * new image whose type follows the left one. Unlike the single image operators, it extends
 * Operator directly and declares its output through a generation rule.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;

import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class GeneratePixelAggregation extends Operator {

    /* input port for left image */
    public InputPort leftInput = getInputPorts().createPort("left_image");

    /* input port for right image */
    public InputPort rightInput = getInputPorts().createPort("right_image");

    /* result image */
    public OutputPort resultOutput = getOutputPorts().createPort("result");

    /* parameter */
    public static final String PARAMETER_AGGREGATION_METHOD = "aggregation_method";
    public static final String MODE_ABS_DIFF = "abs_diff";
    public static final String MODE_ADD = "add";
    public static final String MODE_MAX = "max";
    public static final String MODE_MIN = "min";
    public static final String MODE_DIVIDE = "divide";
    public static final String MODE_MULTIPLY = "multiply";
    /**
     * The category parameter returns one of these names, and doWork switches on the same
     * constants.
     */
    public static final String[] AGGREGATION_METHODS = {MODE_ABS_DIFF, MODE_ADD, MODE_DIVIDE, MODE_MAX, MODE_MIN, MODE_MULTIPLY};

    public GeneratePixelAggregation(OperatorDescription description) {
        super(description);
        // Declares that the result port produces a new image rather than passing an input through.
        getTransformer().addGenerationRule(resultOutput, ImageIOObject.class);
    }

    public void doWork() throws OperatorException {
        Mat left = leftInput.getData(ImageIOObject.class).getImageMatrix();
        Mat right = rightInput.getData(ImageIOObject.class).getImageMatrix();

        // The channel count is checked first, so two images that differ in both channels and size
        // report the channel error.
        if (left.channels() != right.channels()) {
            throw new UserError(this, "image_processing.same_number_of_channels");
        }
        if (left.height() != right.height() || left.width() != right.width()) {
            throw new UserError(this, "image_processing.different_size_of_images");
        }

        // bring everything together in the same type
        Mat converted = new Mat();
        // OpenCV's element-wise operations need equal types. For example, a left CV_8UC1 and a
        // right CV_32FC1 image lead to the right one being converted to 8 bit, with its values
        // rounded and saturated to 0 to 255.
        if (left.type() != right.type()) {
            right.convertTo(converted, left.type());
        } else {
            // When the types already match, the right matrix is used directly without a copy.
            converted = right;
        }

        // apply math operations
        Mat result = new Mat();
        switch (getParameterAsString(PARAMETER_AGGREGATION_METHOD)) {
            case MODE_ADD:
                // For 8-bit images, sums saturate, so 200 plus 100 gives 255.
                Core.add(left, converted, result);
                break;
            case MODE_ABS_DIFF:
                Core.absdiff(left, converted, result);
                break;
            case MODE_MAX:
                Core.max(left, converted, result);
                break;
            case MODE_MIN:
                Core.min(left, converted, result);
                break;
            case MODE_DIVIDE:
                // Division is per element, and OpenCV writes 0 wherever the right pixel is 0.
                Core.divide(left, converted, result);
                break;
            case MODE_MULTIPLY:
                Core.multiply(left, converted, result);
                break;
            default:
                // Reached only when the parameter holds a value outside AGGREGATION_METHODS.
                throw new OperatorException("Unknown aggregation parameter: " +
                        getParameterAsString(PARAMETER_AGGREGATION_METHOD));
        }
        resultOutput.deliver(new ImageIOObject(result));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // chose aggregation method
        types.add(new ParameterTypeCategory(PARAMETER_AGGREGATION_METHOD,
                "Method to aggregate pixels",
                AGGREGATION_METHODS,
                0));

        return types;
    }
}
