/*
 * Runs further image operators through the one-operator processes of ImageProcessingTest's run and
 * runAll, and calls ImageUtility's conversions directly. Inputs are drawn with OpenCV calls or
 * built as Table objects by the table helper. Results are checked through pixels, table cells,
 * region lists, process macros and error identifiers. Operators with several outputs are read
 * through runAll with the number of ports to wire, and their results come back in output port
 * order.
 */
package com.solrevex.extension.image_processing;

import static com.solrevex.extension.image_processing.ImageProcessingTest.grey;
import static com.solrevex.extension.image_processing.ImageProcessingTest.mat;
import static com.solrevex.extension.image_processing.ImageProcessingTest.run;
import static com.solrevex.extension.image_processing.ImageProcessingTest.runAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.imageresults.KeyPointResult;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterTypeInt;

/** Regions, description, line detection, alignment and the table conversions. */
class ImageToolsTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the extension once, before any operator is created by key.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	static Table table(double[][] rows) {
		// Builds a real table with columns a and b from the row arrays; rows.length sets the
		// height, and each row needs at least two entries.
		return Builders.newTableBuilder(rows.length).addReal("a", i -> rows[i][0]).addReal("b", i -> rows[i][1])
				.build(new SequentialContext());
	}

	@Test
	void descriptionTableDescribesTheImageAndSetsMacros() throws Exception {
		// Built by hand instead of through runAll because the test needs the Process afterwards to
		// read its macro handler.
		Process process = new Process();
		Operator operator = OperatorService.createOperator("image_processing:image_to_description_table");
		// With macros enabled, the operator also stores its values as process macros, which are
		// read back after the run.
		operator.setParameter("enable_macros", "true");
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		process.getRootOperator().getProcessInput(1).connectTo(operator.getInputPorts().getPortByIndex(0));
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		ImageIOObject image = new ImageIOObject(new Mat(4, 6, CvType.CV_8UC3, new Scalar(1, 2, 3)));
		Table t = ((IOTable) process.run(new IOContainer(image)).getElementAt(0)).getTable();
		// Width is the column count 6 and Height the row count 4, numbers come back as doubles,
		// and a fresh image has 0 regions.
		assertEquals(List.of("CV_8UC3", 6.0, 4.0, 3.0, 0.0), List.of(t.column("Type").getObject(0), t.column("Width").getNumeric(0),
				t.column("Height").getNumeric(0), t.column("Channel").getNumeric(0), t.column("Regions").getNumeric(0)));
		// Only the length of the hash text is checked: 64 characters.
		assertEquals(64, ((String) t.column("HashOfMat").getObject(0)).length());
		// Macros hold text, so the width 6.0 is read back as "6.0".
		assertEquals("6.0", process.getMacroHandler().getMacro("Width"));
		assertEquals("CV_8UC3", process.getMacroHandler().getMacro("Type"));
	}

	@Test
	void addRegionDrawsTheShapeOnlyInTheResultMatrix() throws Exception {
		ImageIOObject black = new ImageIOObject(new Mat(40, 40, CvType.CV_8UC3, new Scalar(0, 0, 0)));
		// Only the corner, description and colour are set; the size and the other drawing settings
		// keep their defaults.
		ImageIOObject out = (ImageIOObject) run("add_region", Map.of("top_left_x", "10", "top_left_y", "10",
				"description", "box", "line_color", "blue"), black);
		assertEquals(1, out.getRegions().size());
		assertEquals("box", out.getRegions().get(0).getDescription());
		// Blue is (255, 0, 0) in BGR order and shows at the region's corner in the matrix with
		// results.
		assertArrayEquals(new double[] { 255, 0, 0 }, out.getImageMatrixWithResults().get(10, 10));
		// The plain matrix stays all zero; reshape(1) views the three channels as one, because
		// countNonZero needs a single channel.
		assertEquals(0, Core.countNonZero(out.getImageMatrix().reshape(1)));
		ImageIOObject circle = (ImageIOObject) run("add_region", Map.of("shape", "circle", "center_x", "20", "center_y", "20",
				"radius", "5"), black);
		// Row 15, column 20 is the top of a circle of radius 5 around (20, 20), drawn here in red,
		// (0, 0, 255).
		assertArrayEquals(new double[] { 0, 0, 255 }, circle.getImageMatrixWithResults().get(15, 20));
		// The shared input image gets no regions: each run adds its region to the output only, so
		// the two runs do not affect each other.
		assertEquals(0, black.getRegions().size());
	}

	@Test
	void lineThicknessDefaultLiesInItsRange() throws Exception {
		// Reads the declared default and range of line_thickness from a freshly created operator,
		// without running it.
		ParameterTypeInt type = (ParameterTypeInt) OperatorService.createOperator("image_processing:add_region")
				.getParameterType("line_thickness");
		int value = (Integer) type.getDefaultValue();
		assertTrue(type.getMinValueInt() <= value && value <= type.getMaxValueInt());
	}

	@Test
	void detectLinesFindsAndMarksAHorizontalLine() throws Exception {
		Mat m = new Mat(60, 60, CvType.CV_8UC1, new Scalar(60));
		// A 60x60 field of grey 60 with a 3-pixel-thick line of 255 along row 30, from column 5 to
		// column 55.
		Imgproc.line(m, new Point(5, 30), new Point(55, 30), new Scalar(255), 3);
		// The heuristics are off so the given edge thresholds are used; three outputs are wired,
		// which by the checks below are the marked image, the edge image and the table of lines.
		IOContainer out = runAll("detect_lines", Map.of("use_edge_detection_heuristics", "false", "lower_edge_detection_threshold", "50",
				"higher_edge_detection_threshold", "150", "kernel_size", "3", "line_detection_sensitivity", "0.05",
				"min_line_length", "30"), 3, new ImageIOObject(m));
		Table lines = ((IOTable) out.getElementAt(2)).getTable();
		assertTrue(lines.height() >= 1);
		for (int i = 0; i < lines.height(); i++) {
			// Every segment found must keep y1 and y2 within 2 pixels of each other and span at
			// least min_line_length 30 in x, so only long, near-horizontal lines pass.
			assertEquals(lines.column("y1").getNumeric(i), lines.column("y2").getNumeric(i), 2);
			assertTrue(Math.abs(lines.column("x2").getNumeric(i) - lines.column("x1").getNumeric(i)) >= 30);
		}
		// Output 1 must hold some nonzero pixels.
		assertTrue(Core.countNonZero(mat(out.getElementAt(1))) > 0);
		// the lines are marked red on the grey image, the rest stays grey
		assertArrayEquals(new double[] { 0, 0, 255 }, mat(out.getElementAt(0)).get(30, 30));
		// Pixel (5, 5) lies away from the line and keeps its grey in all three channels.
		assertArrayEquals(new double[] { 60, 60, 60 }, mat(out.getElementAt(0)).get(5, 5));
	}

	@Test
	void detectLinesWithoutBlurring() throws Exception {
		Mat m = new Mat(60, 60, CvType.CV_8UC1, new Scalar(60));
		Imgproc.line(m, new Point(5, 30), new Point(55, 30), new Scalar(255), 3);
		// kernel_size 0 is accepted, and the other edge parameters keep their defaults.
		IOContainer out = runAll("detect_lines", Map.of("use_edge_detection_heuristics", "false", "kernel_size", "0",
				"line_detection_sensitivity", "0.05", "min_line_length", "30"), 3, new ImageIOObject(m));
		assertTrue(((IOTable) out.getElementAt(2)).getTable().height() >= 1);
	}

	@Test
	void alignWarpsTheImageOntoTheTemplate() throws Exception {
		Mat template = new Mat(120, 120, CvType.CV_8UC1, new Scalar(0));
		// Several filled shapes and a line of different brightness give the keypoint detector
		// distinct features to match.
		Imgproc.rectangle(template, new Point(20, 20), new Point(50, 45), new Scalar(255), -1);
		Imgproc.circle(template, new Point(85, 40), 12, new Scalar(180), -1);
		Imgproc.rectangle(template, new Point(30, 70), new Point(95, 100), new Scalar(120), -1);
		Imgproc.line(template, new Point(10, 110), new Point(60, 60), new Scalar(220), 3);
		Mat shift = new Mat(2, 3, CvType.CV_32F);
		// The 2x3 affine matrix [1 0 6; 0 1 4] moves the template 6 pixels right and 4 pixels
		// down; warpAffine fills the pixels it uncovers with 0.
		shift.put(0, 0, 1, 0, 6, 0, 1, 4);
		Mat img = new Mat();
		Imgproc.warpAffine(template, img, shift, template.size());
		// The shifted image goes first and the template second; output 0 is the aligned image and
		// output 1 the intermediate images.
		IOContainer out = runAll("align_image", Map.of("keypoint_detection_method", "AKAZE", "AKAZE_descriptor", "MLDB",
				"matching_method", "Brute Force (Hamming)", "homography_method", "RANSAC"), 2, new ImageIOObject(img), new ImageIOObject(template));
		Mat aligned = mat(out.getElementAt(0));
		Mat diff = new Mat();
		// submat(15, 105, 15, 105) takes rows and columns 15 to 104, a 90x90 middle away from the
		// black border strips left by the shift.
		Core.absdiff(aligned.submat(15, 105, 15, 105), template.submat(15, 105, 15, 105), diff);
		Mat before = new Mat();
		Core.absdiff(img.submat(15, 105, 15, 105), template.submat(15, 105, 15, 105), before);
		// The aligned image must differ from the template by less than a quarter of the unaligned
		// difference; the message shows both means.
		assertTrue(Core.mean(diff).val[0] < Core.mean(before).val[0] / 4, Core.mean(diff).val[0] + " vs " + Core.mean(before).val[0]);
		IOObjectCollection<?> intermediate = (IOObjectCollection<?>) out.getElementAt(1);
		assertEquals(2, intermediate.size());
		// The second intermediate image carries a KeyPointResult as its first image result.
		assertInstanceOf(KeyPointResult.class, ((ImageIOObject) intermediate.get(1)).getImageResults().get(0));
	}

	@Test
	void imageToTableGivesOneTablePerChannel() throws Exception {
		Mat m = new Mat(2, 3, CvType.CV_8UC3, new Scalar(1, 2, 3));
		IOObjectCollection<?> tables = (IOObjectCollection<?>) run("image_to_table", Map.of(), new ImageIOObject(m));
		// Each of the three channels becomes its own table.
		assertEquals(3, tables.size());
		Table third = ((IOTable) tables.get(2)).getTable();
		// The third table has 2 rows and 3 columns, 3.0 in every cell, and the annotation Channel
		// "3", so channels are numbered from 1 in the annotation.
		assertEquals(List.of(2, 3, 3.0, "3"), List.of(third.height(), third.width(), third.column("Column2").getNumeric(1),
				((IOTable) tables.get(2)).getAnnotations().get("Channel")));
		// A one-channel image gives a single IOTable instead of a collection.
		assertInstanceOf(IOTable.class, run("image_to_table", Map.of(), grey(2, 2, 7)));
	}

	@Test
	void matToTableRefusesAChannelTheImageLacks() {
		Mat m = new Mat(2, 2, CvType.CV_8UC1, new Scalar(1));
		// Channel index 1 does not exist in a one-channel matrix, so matToTable throws
		// UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> ImageUtility.matToTable(m, 1, new SequentialContext()));
	}

	@Test
	void tableToImageStacksTablesAsChannels() throws Exception {
		double[][] rows = { { 1, 2 }, { 3, 4 } };
		Mat one = mat(run("table_to_image", Map.of(), new IOTable(table(rows))));
		// One table becomes a one-channel 32-bit float image; the cell in row 1, column b (4)
		// lands at pixel (1, 1).
		assertEquals(List.of(CvType.CV_32FC1, 4.0), List.of(one.type(), one.get(1, 1)[0]));
		IOObjectCollection<IOTable> three = new IOObjectCollection<>(List.of(new IOTable(table(rows)),
				new IOTable(table(new double[][] { { 5, 6 }, { 7, 8 } })), new IOTable(table(rows))));
		Mat rgb = mat(run("table_to_image", Map.of(), three));
		assertEquals(CvType.CV_32FC3, rgb.type());
		// Three tables become the channels in order, so pixel (1, 0) takes 3 from the first table,
		// 7 from the second and 3 from the third.
		assertArrayEquals(new double[] { 3, 7, 3 }, rgb.get(1, 0));
		UserError e = assertThrows(UserError.class, () -> run("table_to_image", Map.of(),
				new IOObjectCollection<>(List.of(new IOTable(table(rows)), new IOTable(table(rows))))));
		// Two tables give no supported channel count and are refused with channels_not_supported.
		assertEquals("image_processing.channels_not_supported", e.getErrorIdentifier());
	}

	@Test
	void aSingleTableWithANominalColumnIsRefused() {
		Table t = Builders.newTableBuilder(2).addReal("a", i -> i).addNominal("b", i -> "x").build(new SequentialContext());
		// A nominal column has no pixel value, so the operator fails with a UserError.
		assertThrows(UserError.class, () -> run("table_to_image", Map.of(), new IOTable(t)));
	}

	@Test
	void fourTablesStopAtTheShortestTable() {
		Table two = table(new double[][] { { 1, 2 }, { 3, 4 } });
		Table one = table(new double[][] { { 9, 9 } });
		// TablesToMat stacks the four tables as four channels.
		Mat m = ImageUtility.TablesToMat(two, two, two, one);
		// Pixel (0, 0) takes 1 from each of the three two-row tables and 9 from the one-row table.
		assertArrayEquals(new double[] { 1, 1, 1, 9 }, m.get(0, 0));
	}

	@Test
	void int32MatricesWithFourChannelsSurviveTheStringForm() {
		Mat m = new Mat(1, 2, CvType.CV_32SC4, new Scalar(1, -2, 70000, 4));
		// -2 is negative and 70000 does not fit in 16 bits, so the round trip must keep full
		// signed 32-bit values in all four channels; matFromString needs the rows, columns and
		// type given back.
		Mat back = ImageUtility.matFromString(ImageUtility.matToString(m), 1, 2, CvType.CV_32SC4);
		assertArrayEquals(new double[] { 1, -2, 70000, 4 }, back.get(0, 1));
	}
}
