/*
 * Rotates the input image around its center by an angle in degrees taken from a parameter, keeping
 * the output the same size as the input. An affine rotation matrix is built from the center and
 * the angle, then applied with warpAffine.
 */
package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * rotates the given image by a given angle around its center
 */
public class RotateImageOperator extends AbstractSingleImageTransformer {

    protected static final String PARAMETER_ANGLE = "rotation_angle";

    public RotateImageOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * @param originalMat the input image
     * @return the rotated image, same size as the input
     */
    @Override
    public Mat applyTransformation(Mat originalMat) throws UserError {

        Mat resultMatrix = new Mat();
        // A scale of 1.0 keeps the content size, and center offsets of 0 leave the pivot at the
        // image center.
        double scale = 1.0;
        int centery = 0;
        int centerx = 0;

        double angle = getParameterAsDouble(PARAMETER_ANGLE);
        // Integer division runs before the conversion to float, so 5 rows give a center row of 2,
        // not 2.5.
        float cy = originalMat.rows() / 2 + centery;
        float cx = originalMat.cols() / 2 + centerx;

        // OpenCV treats a positive angle as counterclockwise, so the default of 90 turns the image
        // a quarter turn to the left.
        Mat M = Imgproc.getRotationMatrix2D(new Point(cx, cy), angle, scale);

        // The output keeps the input size, so for a non-square image the corners fall outside the
        // frame and uncovered areas are filled with zeros.
        Imgproc.warpAffine(originalMat, resultMatrix, M, originalMat.size());
        return resultMatrix;
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> parameters = super.getParameterTypes();


        // rotation angle in degrees
        ParameterType angleParam = new ParameterTypeDouble(PARAMETER_ANGLE, "Angle of rotation.", -Double.MAX_VALUE, Double.MAX_VALUE, 90);
        parameters.add(angleParam);

        return parameters;
    }
}
