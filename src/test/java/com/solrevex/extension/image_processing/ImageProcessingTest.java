/*
 * Tests the single-image operators by building a fresh one-operator process for each call. runAll
 * creates the operator by its extension key and sets the string parameters. It then wires the
 * process inputs to the operator's input ports in order, and wires its first output ports to
 * process results, before running. grey, row, mat and values build tiny 8-bit or float images and
 * read pixels back, so each expected value can be worked out by hand. ImageToolsTest and
 * ModelZooTest import run, runAll, grey and mat statically.
 */
package com.solrevex.extension.image_processing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;

/** The single-image operators, created from the extension list and run in a process on tiny images. */
class ImageProcessingTest {

	/**
	 * Runs once before any test of the class, so the extension is started before the first
	 * OperatorService lookup by key.
	 */
	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A 4x6 one-channel 8-bit image with the given value everywhere. */
	static ImageIOObject grey(int rows, int cols, double value) {
		// The Scalar fills every pixel of the single channel, and the caller gives the size;
		// grey(5, 5, 0), for example, is an all-black 5x5 image.
		return new ImageIOObject(new Mat(rows, cols, CvType.CV_8UC1, new Scalar(value)));
	}

	/** Runs one operator of the extension; process inputs feed its input ports in order, its first output is returned. */
	static IOObject run(String key, Map<String, String> parameters, IOObject... inputs) throws Exception {
		// Asks runAll to wire exactly one output, so element 0 of the returned container is the
		// operator's first output port.
		return runAll(key, parameters, 1, inputs).getElementAt(0);
	}

	/**
	 * outputs is how many output ports, counted from the first, are wired to process results; the
	 * returned container holds their objects in that order.
	 */
	static IOContainer runAll(String key, Map<String, String> parameters, int outputs, IOObject... inputs) throws Exception {
		Process process = new Process();
		// Keys are prefixed with the extension's namespace, so run("blur", ...) creates
		// "image_processing:blur".
		Operator operator = OperatorService.createOperator("image_processing:" + key);
		// Only the given parameters are set and the rest keep their defaults; the median blur
		// test, for example, passes only kernel_size.
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			// Process inputs and results are numbered from 1 while ports are indexed from 0, hence
			// i + 1; container element i reaches input port i.
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		for (int i = 0; i < outputs; i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		// The inputs become the process's input container, so their order decides which port each
		// image reaches, for example the left and right images of pixel_aggregation.
		return process.run(new IOContainer(inputs));
	}

	static Mat mat(IOObject image) {
		// Casts without checking, so an output that is not an ImageIOObject throws
		// ClassCastException.
		return ((ImageIOObject) image).getImageMatrix();
	}

	@Test
	void thresholdBinarises() throws Exception {
		Mat in = new Mat(1, 2, CvType.CV_8UC1);
		in.put(0, 0, 50, 200);
		// 50 is below the threshold 100 and becomes 0, while 200 is above it and becomes
		// max_value, 255.
		Mat out = mat(run("apply_threshold", Map.of("threshold", "100", "max_value", "255"), new ImageIOObject(in)));
		assertEquals(0, out.get(0, 0)[0]);
		assertEquals(255, out.get(0, 1)[0]);
	}

	/** A one-row 8-bit image of the values. */
	static ImageIOObject row(double... values) {
		Mat m = new Mat(1, values.length, CvType.CV_8UC1);
		m.put(0, 0, values);
		return new ImageIOObject(m);
	}

	static double[] values(IOObject image) {
		Mat m = mat(image);
		// Reads only row 0 and channel 0 of each column, which suits the one-row images that row
		// builds.
		double[] v = new double[m.cols()];
		for (int i = 0; i < v.length; i++) {
			v[i] = m.get(0, i)[0];
		}
		return v;
	}

	@Test
	void medianBlurRemovesASpeckAndNeedsAnOddKernel() throws Exception {
		ImageIOObject speck = grey(5, 5, 0);
		speck.getImageMatrix().put(2, 2, 255);
		// In a 3x3 median window the single 255 pixel is outnumbered by eight zeros, so no nonzero
		// pixel remains.
		assertEquals(0, Core.countNonZero(mat(run("blur", Map.of("kernel_size", "3"), speck))));
		// An even kernel size is refused with a UserError whose identifier is checked next.
		UserError e = assertThrows(UserError.class, () -> run("blur", Map.of("kernel_size", "4"), speck));
		assertEquals("image_processing.median_blur_has_to_be_odd", e.getErrorIdentifier());
	}

	@Test
	void boxBlurAveragesOverTheKernel() throws Exception {
		// A normalised 3x1 box gives column 1 the mean of 0, 0 and 90, which is 30.
		assertEquals(30, values(run("blur", Map.of("blurring_method", "normalized_box", "kernel_width", "3", "kernel_height", "1"),
				row(0, 0, 90, 0, 0)))[1]);
	}

	@Test
	void colorConversionGivesGrey() throws Exception {
		// In OpenCV's BGR channel order, Scalar(0, 0, 255) is pure red.
		Mat red = new Mat(2, 2, CvType.CV_8UC3, new Scalar(0, 0, 255));
		Mat out = mat(run("color_conversion", Map.of(), new ImageIOObject(red)));
		assertEquals(1, out.channels());
		// Grey conversion weights red by 0.299, so 255 * 0.299 = 76.2 is stored as 76.
		assertEquals(76, out.get(0, 0)[0]);
	}

	@Test
	void colorScaleStretchesToTheNewRange() throws Exception {
		Mat m = new Mat(1, 3, CvType.CV_32FC1);
		m.put(0, 0, 0, 100, 200);
		// Float values 0..200 are mapped onto 10..20, so 100, halfway, becomes 15.
		assertArrayEquals(new double[] { 10, 15, 20 },
				values(run("color_scale", Map.of("minimum", "10", "maximum", "20"), new ImageIOObject(m))), 1e-6);
		// an 8-bit ramp 0..250 scaled to 10..60: v / 250 * 50 + 10
		assertArrayEquals(new double[] { 10, 20, 30, 40, 50, 60 },
				values(run("color_scale", Map.of("minimum", "10", "maximum", "60"), row(0, 50, 100, 150, 200, 250))), 1e-4);
		// A three-channel image is refused with the requires_greyscale identifier.
		UserError e = assertThrows(UserError.class, () -> run("color_scale", Map.of(), new ImageIOObject(new Mat(2, 2, CvType.CV_8UC3))));
		assertEquals("image_processing.requires_greyscale", e.getErrorIdentifier());
	}

	@Test
	void cropCutsTheRectangle() throws Exception {
		Mat m = new Mat(4, 6, CvType.CV_8UC1);
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 6; c++) {
				// Pixel (r, c) holds r*10 + c, so each value shows where it came from.
				m.put(r, c, r * 10 + c);
			}
		}
		Mat out = mat(run("crop", Map.of("x", "1", "y", "2", "width", "3", "height", "2"), new ImageIOObject(m)));
		// A crop at x=1, y=2 of width 3 and height 2 gives 2 rows and 3 columns with 21 (row 2,
		// column 1) at its top-left.
		assertEquals(List.of(2, 3, 21.0), List.of(out.rows(), out.cols(), out.get(0, 0)[0]));
	}

	@Test
	void dilateGrowsAndErodeShrinksBrightParts() throws Exception {
		ImageIOObject speck = grey(7, 7, 0);
		speck.getImageMatrix().put(3, 3, 255);
		Mat dilated = mat(run("dilate", Map.of("dilation_width", "3", "dilation_height", "3"), speck));
		// A 3x3 dilation spreads the single bright pixel over its 3x3 neighbourhood, 9 pixels.
		assertEquals(9, Core.countNonZero(dilated));
		// Eroding that square with the same 3x3 shape leaves only its centre, 1 pixel.
		assertEquals(1, Core.countNonZero(mat(run("erode", Map.of("erosion_width", "3", "erosion_height", "3"),
				new ImageIOObject(dilated)))));
	}

	@Test
	void flipMirrors() throws Exception {
		// Horizontal reverses the columns; a one-row image looks the same after a vertical flip.
		assertArrayEquals(new double[] { 3, 2, 1 }, values(run("flip", Map.of("flip_mode", "Horizontal"), row(1, 2, 3))));
		assertArrayEquals(new double[] { 1, 2, 3 }, values(run("flip", Map.of("flip_mode", "Vertical"), row(1, 2, 3))));
	}

	@Test
	void invertComplementsEachPixel() throws Exception {
		// Each 8-bit value v becomes 255 - v, so 200 becomes 55 and 0 becomes 255.
		assertArrayEquals(new double[] { 55, 255 }, values(run("invert", Map.of(), row(200, 0))));
	}

	@Test
	void resizeSetsTheSize() throws Exception {
		// A uniform image keeps its value 9 under any interpolation, so the check is really of the
		// new size: 3 wide and 2 high, with (1, 2) its last pixel.
		Mat out = mat(run("resize", Map.of("width", "3", "height", "2"), grey(4, 6, 9)));
		assertEquals(List.of(2, 3, 9.0), List.of(out.rows(), out.cols(), out.get(1, 2)[0]));
	}

	@Test
	void rotateTurnsAboutTheCentre() throws Exception {
		// Turning a 1x3 row by 180 degrees about its centre reverses it.
		assertArrayEquals(new double[] { 3, 2, 1 }, values(run("rotate", Map.of("rotation_angle", "180"), row(1, 2, 3))));
	}

	@Test
	void translateShiftsRightAndKeepsTheSize() throws Exception {
		// x=1 moves each value one column right: the entering column is 0, 3 drops out, and the
		// width stays 3.
		assertArrayEquals(new double[] { 0, 1, 2 }, values(run("translate", Map.of("x", "1", "y", "0"), row(1, 2, 3))));
	}

	@Test
	void pixelAggregationConvertsTheRightImageToTheLeftType() throws Exception {
		Mat left = new Mat(1, 1, CvType.CV_32FC1, new Scalar(1.5));
		// The right 8-bit image holding 2 is converted to the left's CV_32FC1 before adding,
		// giving 1.5 + 2 = 3.5 in float.
		Mat out = mat(run("pixel_aggregation", Map.of("aggregation_method", "add"), new ImageIOObject(left), row(2)));
		assertEquals(List.of(CvType.CV_32FC1, 3.5), List.of(out.type(), out.get(0, 0)[0]));
		// abs_diff gives |5 - 15| = 10.
		assertArrayEquals(new double[] { 10 }, values(run("pixel_aggregation", Map.of("aggregation_method", "abs_diff"), row(5), row(15))));
		// Images of 1x2 and 1x1 differ in size, so the operator refuses them.
		UserError e = assertThrows(UserError.class, () -> run("pixel_aggregation", Map.of(), row(1, 2), row(1)));
		assertEquals("image_processing.different_size_of_images", e.getErrorIdentifier());
	}
}
