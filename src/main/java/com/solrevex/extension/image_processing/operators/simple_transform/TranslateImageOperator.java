package com.solrevex.extension.image_processing.operators.simple_transform;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Shifts the image by x and y pixels and keeps the original size, so content moved past the right
 * or bottom edge is cut off.
 */
public class TranslateImageOperator extends AbstractSingleImageTransformer {
	

	public static final String PARAMETER_X = "x";
	public static final String PARAMETER_Y = "y";

	public TranslateImageOperator(OperatorDescription description) {
		super(description);
	}
	
	@Override
	public Mat applyTransformation(Mat originalMat) throws UserError {
		Mat resultMat = new Mat();
		// A new Mat of this shape holds uninitialized values, so all six entries are set below,
		// giving [[1, 0, x], [0, 1, y]]. With x=10 and y=5, pixel (0,0) ends up at (10,5).
		Mat translationMat = new Mat(2, 3, CvType.CV_32F);

		int x = this.getParameterAsInt(PARAMETER_X);
		int y = this.getParameterAsInt(PARAMETER_Y);

		translationMat.put(0, 2, new double[] { x }); // how much to move on
														// the x-axis
		translationMat.put(1, 2, new double[] { y }); // how much to move on
														// the y-axis
		translationMat.put(0, 0, new double[] { 1 }); // do not change the x
														// scale
		translationMat.put(1, 1, new double[] { 1 }); // do not change the y
														// scale
		translationMat.put(0, 1, new double[] { 0 }); // do not change the x-y
														// relationship
		translationMat.put(1, 0, new double[] { 0 }); // do not change the y-x
														// relationship

		Imgproc.warpAffine(originalMat, resultMat, translationMat, originalMat.size(), Imgproc.INTER_LINEAR);

		return resultMat;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both minimums are 0, so only shifts to the right and downward can be configured.
		ParameterType x = new ParameterTypeInt(PARAMETER_X, "how much to move on the x-axis", 0, Integer.MAX_VALUE);
		ParameterType y = new ParameterTypeInt(PARAMETER_Y, "how much to move on the y-axis", 0, Integer.MAX_VALUE);

		types.add(x);
		types.add(y);

		return types;
	}
}
