package com.solrevex.extension.statistical_process_control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.statistical_process_control.operator.ControlChartOperator;
import com.solrevex.extension.statistical_process_control.utility.ColumnSplitter;
import com.solrevex.extension.statistical_process_control.utility.Constants;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;

/** Control charts and process capability, created from the extension list and run in a process. */
class StatisticalProcessControlTest {

	private static final double[] VALUES = { 10, 12, 11, 13, 12, 14, 11, 13, 12, 10 };
	private static final String[] QUALITY = { "good", "bad", "good", "good", "bad", "good", "good", "good", "bad", "good" };
	/** The reference of the chart tests; its quality column is the first eight of QUALITY. */
	private static final double[] REFERENCE = { 10, 12, 11, 13, 9, 12, 10, 11 };
	private static final String IN = "In Control Limits", OUT = "Not in Control Limits", UNKNOWN = "Unknown Control Status";

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	private static IOTable data(double[] values) {
		return data(values, QUALITY);
	}

	private static IOTable data(double[] values, String[] quality) {
		return new IOTable(Builders.newTableBuilder(values.length).addReal("v", i -> values[i])
				.addNominal("quality", i -> quality[i % quality.length]).build(new SequentialContext()));
	}

	/** Runs the chart on data against the reference, checks its target line, limits and control indicators. */
	private static void assertChart(String chart, int window, IOTable data, IOTable reference, double target,
			double lcl, double ucl, String... indicators) throws Exception {
		Table result = run("control_chart", Map.of("chart", chart, "numerical_attribute_name", "v",
				"nominal_attribute_name", "quality", "negative_class_name", "bad", "window_length", "" + window),
				data, reference);
		assertEquals(target, result.column("Target Line").getNumeric(0), 1e-9, chart);
		assertEquals(lcl, result.column("LCL").getNumeric(0), 1e-9, chart);
		assertEquals(ucl, result.column("UCL").getNumeric(0), 1e-9, chart);
		List<Object> actual = new ArrayList<>();
		for (int i = 0; i < result.height(); i++) {
			actual.add(result.column("Control Indicator").getObject(i));
		}
		assertEquals(List.of(indicators), actual, chart);
	}

	/** Runs one operator of the extension in a process whose inputs feed its input ports in order. */
	private static Table run(String key, Map<String, String> parameters, IOTable... inputs) throws Exception {
		Process process = new Process();
		Operator operator = OperatorService.createOperator("statistical_process_control:" + key);
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		operator.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(1));
		return ((IOTable) process.run(new IOContainer(inputs)).getElementAt(0)).getTable();
	}

	@Test
	void everyChartKindAddsStatisticLimitsAndIndicator() throws Exception {
		for (String chart : ControlChartOperator.CHARTS) {
			Table result = run("control_chart", Map.of("chart", chart, "numerical_attribute_name", "v",
					"nominal_attribute_name", "quality", "negative_class_name", "bad", "window_length", "2"),
					data(VALUES), data(VALUES));
			assertEquals(VALUES.length, result.height(), chart);
			assertEquals(7, result.width(), chart);
			double target = result.column("Target Line").getNumeric(0);
			assertTrue(result.column("LCL").getNumeric(0) <= target && target <= result.column("UCL").getNumeric(0), chart);
			assertEquals(ColumnRole.PREDICTION, result.getFirstMetaData("Control Indicator", ColumnRole.class), chart);
		}
	}

	@Test
	void everyChartRunsOnAReferenceShorterThanItsWindow() throws Exception {
		// 3 rows hold no window of 10: the charts run without learned limits
		for (String chart : ControlChartOperator.CHARTS) {
			Table result = run("control_chart", Map.of("chart", chart, "numerical_attribute_name", "v",
					"nominal_attribute_name", "quality", "negative_class_name", "bad", "window_length", "10"),
					data(VALUES), data(new double[] { 10, 12, 11 }));
			assertEquals(VALUES.length, result.height(), chart);
		}
	}

	@Test
	void individualsChartDividesMeanMovingRangeByD2() throws Exception {
		// mean 88 / 8 = 11; the 7 moving ranges 2, 1, 2, 4, 3, 2, 1 average 15 / 7; d2(2) = 1.128
		double mr = 15 / 7.0;
		assertChart("Individual-Chart", 2, data(new double[] { 11, 20 }), data(REFERENCE), 11,
				11 - 3 * mr / 1.128, 11 + 3 * mr / 1.128, IN, OUT);
		// the same values negated: the LCL is not clamped at 0
		assertChart("Individual-Chart", 2, data(new double[] { -11, -20 }), data(new double[] { -10, -12, -11, -13, -9, -12,
				-10, -11 }), -11, -11 - 3 * mr / 1.128, -11 + 3 * mr / 1.128, IN, OUT);
	}

	@Test
	void movingRangeChartCountsARangeOfZeroOnItsLowerLimitInControl() throws Exception {
		// limits D3(2) = 0 and D4(2) = 1 + 3 * 0.8525 / 1.128 times the mean moving range 15 / 7
		assertChart("MR-Chart", 2, data(new double[] { 11, 11, 20 }), data(REFERENCE), 15 / 7.0, 0,
				(1 + 3 * 0.8525 / 1.128) * 15 / 7.0, UNKNOWN, IN, OUT);
	}

	@Test
	void rangeChartPlotsTheRangeOnTheScaleOfItsLimits() throws Exception {
		// the 6 windows of 3 have ranges 2, 2, 4, 4, 3, 2: mean 17 / 6; D3(3) = 0, D4(3) = 1 + 3 * 0.8884 / 1.693
		// the data's windows have ranges 4, 0 and 16
		assertChart("R-Chart", 3, data(new double[] { 10, 14, 14, 14, 30 }), data(REFERENCE), 17 / 6.0, 0,
				(1 + 3 * 0.8884 / 1.693) * 17 / 6.0, UNKNOWN, UNKNOWN, IN, IN, OUT);
	}

	@Test
	void sigmaChartAveragesTheStandardDeviationsOfAllWindows() throws Exception {
		// a window of 2 has sd |a - b| / sqrt(2); the 7 ranges sum to 15; B3(2) = 0, B4(2) from c4(2) = 0.797885
		double s = 15 / 7.0 / Math.sqrt(2);
		double b4 = 1 + 3 * Math.sqrt(1 - 0.797885 * 0.797885) / 0.797885;
		assertChart("Sigma-Chart", 2, data(new double[] { 10, 10, 20 }), data(REFERENCE), s, 0, s * b4, UNKNOWN,
				IN, OUT);
	}

	@Test
	void xBarChartTrainsOnEveryWindowEvenOfAReferenceOfOneWindow() throws Exception {
		// the 6 windows of 3 sum to 33, 36, 33, 34, 31, 33: mean 200 / 18; mean range 17 / 6; d2(3) = 1.693
		double half = 3 / (1.693 * Math.sqrt(3)) * 17 / 6.0;
		assertChart("XBar-Chart", 3, data(new double[] { 11, 11, 11, 20, 20 }), data(REFERENCE), 200 / 18.0,
				200 / 18.0 - half, 200 / 18.0 + half, UNKNOWN, UNKNOWN, IN, IN, OUT);
		// a reference of exactly one window 10, 12, 11: mean 11, range 2
		half = 3 / (1.693 * Math.sqrt(3)) * 2;
		assertChart("XBar-Chart", 3, data(new double[] { 11 }), data(new double[] { 10, 12, 11 }), 11, 11 - half,
				11 + half, UNKNOWN);
	}

	@Test
	void cChartAveragesTheWindowMeans() throws Exception {
		// c = 200 / 18 = 100 / 9, sqrt(c) = 10 / 3
		assertChart("c-Chart", 3, data(new double[] { 0, 0, 0, 30, 30 }), data(REFERENCE), 100 / 9.0, 10 / 9.0,
				190 / 9.0, UNKNOWN, UNKNOWN, OUT, IN, IN);
	}

	@Test
	void uChartAveragesTheCountsPerRow() throws Exception {
		// the 7 windows of 2 sum to 155: u = 155 / 7 / 2
		double u = 155 / 14.0;
		assertChart("u-Chart", 2, data(new double[] { 11, 11, 30 }), data(REFERENCE), u, u - 3 * Math.sqrt(u / 2),
				u + 3 * Math.sqrt(u / 2), UNKNOWN, IN, OUT);
	}

	@Test
	void pChartCountsSharesOnItsClampedLimitsInControl() throws Exception {
		// the 6 windows of 3 hold 1, 1, 1, 1, 1, 0 bad: p = 5 / 18; UCL 0.78 above p, clamped to 1
		String[] quality = { "good", "good", "good", "bad", "bad", "bad" };
		assertChart("p-Chart", 3, data(new double[6], quality), data(REFERENCE), 5 / 18.0, 0, 1, UNKNOWN, UNKNOWN,
				IN, IN, IN, IN);
	}

	@Test
	void npChartCentresOnTheWindowLengthTimesTheMeanShare() throws Exception {
		// np = 3 * 5 / 18 = 5 / 6; the data's counts are 0 (on the clamped LCL), 1, 2, 3
		String[] quality = { "good", "good", "good", "bad", "bad", "bad" };
		double np = 5 / 6.0;
		assertChart("np-Chart", 3, data(new double[6], quality), data(REFERENCE), np, 0,
				np + 3 * Math.sqrt(np * (1 - 5 / 18.0)), UNKNOWN, UNKNOWN, IN, IN, IN, IN);
	}

	@Test
	void factorTablesAreReadForTheWindowLength() throws Exception {
		assertEquals(1.128, Constants.getd2(2), 1e-12);
		assertEquals(2.059, Constants.getd2(4), 1e-12);
		// beyond 50 the fitted curve, near the tabled 4.639 at 60
		assertEquals(4.639, Constants.getd2(60), 1e-2);
		assertEquals(0.8525, Constants.getd3(2), 1e-12);
		assertEquals(3.267, Constants.getD4(2), 1e-3);
		assertEquals(0.0, Constants.getD3(2), 1e-12);
		assertEquals(3.267, Constants.getB4(2), 1e-3);
	}

	@Test
	void processCapabilityAddsRollingScores() throws Exception {
		Table result = run("process_capability", Map.of("attribute_name", "v", "window_length", "3",
				"upper_specification_limit", "16", "lower_specification_limit", "8"), data(VALUES));
		// window over rows 3, 2, 1: 13, 11, 12: mean 12, sd 1
		assertEquals((16 - 8) / 6.0, result.column("C_p").getNumeric(3), 1e-9);
		assertEquals(4 / 3.0, result.column("C_pk").getNumeric(3), 1e-9);
		// the first full window, rows 2, 1, 0: 11, 12, 10: mean 11, sd 1
		assertEquals(1, result.column("C_pk").getNumeric(2), 1e-9);
		assertTrue(Double.isNaN(result.column("C_p").getNumeric(1)));
		assertEquals(ColumnRole.SCORE, result.getFirstMetaData("C_pk", ColumnRole.class));
	}

	@Test
	void columnSplitterGroupsValuesByGroupColumn() {
		Table table = data(new double[] { 1, 2, 3, 4 }).getTable();
		Column values = table.column("v");
		Map<String, List<Double>> groups = ColumnSplitter.splitColumn(values, table.column("quality"));
		assertEquals(Map.of("good", List.of(1.0, 3.0, 4.0), "bad", List.of(2.0)), groups);
	}
}
