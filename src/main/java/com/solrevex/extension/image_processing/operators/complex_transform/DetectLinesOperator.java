/*
 * Finds straight line segments in an image. The input image goes out unchanged on "ori". It is
 * then box-blurred if a kernel is set and run through Canny edge detection, and the edge map goes
 * out on "edges". The Canny thresholds either come from the mean intensity and a sensitivity, or
 * are read directly from parameters. A probabilistic Hough transform then finds segments on the
 * edge map. Each segment is drawn in red on a deep copy of the input, which goes out on "lines",
 * and its endpoints become one row of a four-column real table, which goes out on "exa".
 */
package com.solrevex.extension.image_processing.operators.complex_transform;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DetectLinesOperator extends Operator
{
	/**
	 * Side length of the square blur kernel; 0 skips blurring and the image is copied unblurred
	 * instead.
	 */
	public static final String PARAMETER_KERNEL_SIZE = "kernel_size";


	/**
	 * When true, the Canny thresholds are derived from the image mean and the edge sensitivity;
	 * when false, the two fixed thresholds below are used.
	 */
	public static final String PARAMETER_USE_EDGE_DETECTION_HEURISTICS = "use_edge_detection_heuristics";

	public static final String PARAMETER_EDGE_DETECTION_SENSITIVITY = "edge_detection_sensitivity";

	public static final String PARAMETER_CANNY_THRESHOLD1 = "lower_edge_detection_threshold";
	public static final String PARAMETER_CANNY_THRESHOLD2 = "higher_edge_detection_threshold";



	public static final String PARAMETER_RHO = "distance_resolution";

	public static final String PARAMETER_THETA = "angle_resolution";

	/**
	 * Inverted in doWork to get the Hough vote threshold, so a smaller sensitivity demands more
	 * votes per line.
	 */
	public static final String PARAMETER_LINE_SENSITIVITY = "line_detection_sensitivity";

	public static final String PARAMETER_MIN_LINE_LENGTH = "min_line_length";

	public static final String PARAMETER_MAX_LINE_GAP = "max_line_gap";


    public final InputPort imageInput = getInputPorts().createPort("img", ImageIOObject.class);
	public final OutputPort linesOutput = getOutputPorts().createPort("lines");
	public final OutputPort edgesOutput = getOutputPorts().createPort("edges");
	public final OutputPort exaOutput = getOutputPorts().createPort("exa");

	public final OutputPort oriOutput = getOutputPorts().createPort("ori");




	/**
	 * Order must match columnTypes and the writer.set indices in doWork: column i holds the i-th
	 * endpoint value of a segment.
	 */
	public static List<String> columnLabels =
			Arrays.asList("x1", "y1", "x2", "y2");

	public static List<Column.TypeId> columnTypes =
			Arrays.asList(Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL, Column.TypeId.REAL);

	public DetectLinesOperator(OperatorDescription description)
	{
        super(description);

		// Declares the output types ahead of execution so downstream operators see metadata; "ori"
		// instead copies whatever metadata arrives on the input.
		getTransformer().addGenerationRule(linesOutput, ImageIOObject.class);
		getTransformer().addGenerationRule(edgesOutput, ImageIOObject.class);
		getTransformer().addGenerationRule(exaOutput, IOTable.class);

		getTransformer().addPassThroughRule(imageInput, oriOutput);
	}

	@Override
	public void doWork() throws UserError
	{
        ImageIOObject input = imageInput.getData(ImageIOObject.class);
        // Attention is deep copy! Does this matter for this operator?
        ImageIOObject output = input.clone(true);

		// Extract input
		Mat inputMat = input.getImageMatrix();
		// The original goes out untouched because lines are drawn only on the deep copy in output.
		oriOutput.deliver(input);

		// Detect edges
		// Create new helper mat
		Mat edges = new Mat();
		Mat blurred = new Mat();

		// TODO: Add option to blur / normalize the image (tryout whats best?)
		// Blur the image
		int kernelSize = getParameterAsInt(PARAMETER_KERNEL_SIZE);
		// Both branches fill blurred, so Canny always reads from it, whether or not blurring
		// happened.
		if (kernelSize > 0)
			Imgproc.blur(inputMat, blurred, new Size(kernelSize, kernelSize));
		else
			inputMat.copyTo(blurred);

		double lowerThreshold;
		double upperThreshold;

		if (getParameterAsBoolean(PARAMETER_USE_EDGE_DETECTION_HEURISTICS))
		{
			// Gives one mean per entry of the Scalar, and these entries are averaged into one
			// brightness value.
			Scalar means = Core.mean(blurred);

			// Problem: mean is per channel, currently we just average them, is this a good idea?
			double mean = Arrays.stream(means.val).average().getAsDouble();

			// Maybe use value from the Assigning image values to shapes process?
			double sigma = getParameterAsDouble(PARAMETER_EDGE_DETECTION_SENSITIVITY);

			// For example, a mean of 100 and sigma 0.33 give thresholds of 67 and 133. Clamping
			// keeps them within 0 to 255, so a sigma above 1 makes the lower threshold 0.
			lowerThreshold = Math.max(0, (1.0 - sigma) * mean);
			upperThreshold = Math.min(255, (1.0 + sigma) * mean);
		}
		else
		{
			// Both default to 200, which leaves no hysteresis band until the user separates them.
			lowerThreshold = getParameterAsDouble(PARAMETER_CANNY_THRESHOLD1);
			upperThreshold = getParameterAsDouble(PARAMETER_CANNY_THRESHOLD2);
		}


		// Writes a single-channel binary edge map into edges, which feeds both the "edges" port
		// and the Hough step.
		Imgproc.Canny(blurred, edges, lowerThreshold, upperThreshold);

		// Deliver the detected edges
		edgesOutput.deliver(new ImageIOObject(edges));

		// Detect Lines
		Mat lines = new Mat();


		// distance resolution in pixels of the Hough grid
        double rho = getParameterAsDouble(PARAMETER_RHO);
		// angular resolution of the Hough grid in degrees, converted to radians below
        double theta = getParameterAsDouble(PARAMETER_THETA);

		// minimum number of votes (intersections in Hough grid cell)
		int intThreshold = (int) (1.0d / getParameterAsDouble(PARAMETER_LINE_SENSITIVITY));
		// minimum number of pixels making up a line
		double minLineLength  = getParameterAsDouble(PARAMETER_MIN_LINE_LENGTH);
		// maximum gap in pixels between connectable line segments
		double maxLineGap = getParameterAsDouble(PARAMETER_MAX_LINE_GAP);
		// With the default sensitivity of 0.005, the vote threshold is (int)(1/0.005) = 200. A
		// sensitivity of 0 gives infinity, which the int cast turns into Integer.MAX_VALUE. The
		// angle is given in degrees and converted to radians here, so the default 1 becomes about
		// 0.01745.
		Imgproc.HoughLinesP(edges, lines, rho, theta * Math.PI / 180, intThreshold, minLineLength, maxLineGap);

		// Drawing is done in place on this matrix, so it changes the copy that goes out on
		// "lines".
		Mat imageMatrix = output.getImageMatrix();
		// A grey copy gets colour channels, so that the red lines show on it.
		if (imageMatrix.channels() == 1) Imgproc.cvtColor(imageMatrix, imageMatrix, Imgproc.COLOR_GRAY2BGR);
		// Only an alias: the delivered image is the same object whose matrix gets the drawn lines.
		ImageIOObject ret = output;

		MixedRowWriter writer = Writers.mixedRowWriter(columnLabels, columnTypes, false);

		// Each row of the Hough result is one segment holding four values x1, y1, x2, y2. With no
		// rows found, the table stays empty and the image gets no drawn lines.
		for (int x = 0; x < lines.rows(); x++)
		{
			double[] val = lines.get(x, 0);
			double x11 = val[0], y11 = val[1], x22 = val[2], y22 = val[3];
			Point pt1 = new Point(x11, y11);
			Point pt2 = new Point(x22, y22);
			// Scalar(0, 0, 255) is red in OpenCV's BGR order, drawn 3 pixels thick. This is why a
			// grey image is converted to three channels first.
			Imgproc.line(imageMatrix, pt1, pt2, new Scalar(0, 0, 255), 3);

			// move starts a new row, so it has to come before the four set calls.
			writer.move();
			writer.set(0, x11);
			writer.set(1, y11);
			writer.set(2, x22);
			writer.set(3, y22);
		}

		IOTable table = new IOTable(writer.create());
		exaOutput.deliver(table);

		// Also deliver the copy of the image with the lines drawn on it
		linesOutput.deliver(ret);
	}

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

		// The range starts at 0, so negative kernel sizes are rejected before doWork; the default
		// is 5.
		ParameterType kernelSize = new ParameterTypeInt(PARAMETER_KERNEL_SIZE,
				PARAMETER_KERNEL_SIZE,
				0,
				Integer.MAX_VALUE,
				5);

		ParameterType useEdgeDetectionHeuristics = new ParameterTypeBoolean(PARAMETER_USE_EDGE_DETECTION_HEURISTICS, "use edge detection heuristics", true);

		ParameterTypeDouble edgeDetectionSensitivity = new ParameterTypeDouble(PARAMETER_EDGE_DETECTION_SENSITIVITY,
				"Sensitivity of the edge detection",
				0,
				Double.MAX_VALUE,
				0.33);

		ParameterTypeDouble cannyThreshold1 = new ParameterTypeDouble(PARAMETER_CANNY_THRESHOLD1,
				PARAMETER_CANNY_THRESHOLD1,
				0,
				Double.MAX_VALUE,
				200);

		ParameterTypeDouble cannyThreshold2 = new ParameterTypeDouble(PARAMETER_CANNY_THRESHOLD2,
				PARAMETER_CANNY_THRESHOLD2,
				0,
				Double.MAX_VALUE,
				200);


		// Sensitivity is shown only while heuristics are on, and the two fixed thresholds only
		// while they are off, matching the branch taken in doWork.
		edgeDetectionSensitivity.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_EDGE_DETECTION_HEURISTICS, true, true));
		cannyThreshold1.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_EDGE_DETECTION_HEURISTICS, true, false));
		cannyThreshold2.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_EDGE_DETECTION_HEURISTICS, true, false));


		ParameterType rho = new ParameterTypeDouble(PARAMETER_RHO, PARAMETER_RHO, 0, Double.MAX_VALUE, 1);
		// The angle resolution has a minimum of 0.1 degree, which keeps the Hough angle step above
		// zero.
		ParameterType theta = new ParameterTypeDouble(PARAMETER_THETA, PARAMETER_THETA, 0.1, Double.MAX_VALUE, 1);

        ParameterType lineDetectionSensitivity = new ParameterTypeDouble(PARAMETER_LINE_SENSITIVITY, PARAMETER_LINE_SENSITIVITY, 0, Double.MAX_VALUE, 0.005, false);
		ParameterType minLineLength = new ParameterTypeDouble(PARAMETER_MIN_LINE_LENGTH, PARAMETER_MIN_LINE_LENGTH, 0, Double.MAX_VALUE, 100);
		ParameterType maxLineGap = new ParameterTypeDouble(PARAMETER_MAX_LINE_GAP, PARAMETER_MAX_LINE_GAP, 0, Double.MAX_VALUE, 10);

		// The order of adds fixes the order shown to the user; the higher threshold is listed
		// before the lower one.
		types.add(kernelSize);
		types.add(useEdgeDetectionHeuristics);
		types.add(edgeDetectionSensitivity);
		types.add(cannyThreshold2);
		types.add(cannyThreshold1);
		types.add(lineDetectionSensitivity);


		types.add(rho);
		types.add(theta);

		types.add(minLineLength);
		types.add(maxLineGap);

		return types;
    }
}
