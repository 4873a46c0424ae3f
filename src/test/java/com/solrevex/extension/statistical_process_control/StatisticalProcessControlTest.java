package com.solrevex.extension.statistical_process_control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	private static IOTable data(double[] values) {
		return new IOTable(Builders.newTableBuilder(values.length).addReal("v", i -> values[i])
				.addNominal("quality", i -> QUALITY[i % QUALITY.length]).build(new SequentialContext()));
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
	void individualsChartDividesMovingRangeByD2() throws Exception {
		double[] reference = { 10, 12, 11, 13 };
		Table result = run("control_chart", Map.of("chart", "Individual-Chart", "numerical_attribute_name", "v"),
				data(new double[] { 11, 20 }), data(reference));
		// mean 11.5; mean of moving ranges (2 + 1 + 2) / 4 = 1.25; d2(2) = 1.128
		assertEquals(11.5 + 3 * 1.25 / 1.128, result.column("UCL").getNumeric(0), 1e-9);
		assertEquals(11.5 - 3 * 1.25 / 1.128, result.column("LCL").getNumeric(0), 1e-9);
		assertEquals(List.of("In Control Limits", "Not in Control Limits"),
				List.of(result.column("Control Indicator").getObject(0), result.column("Control Indicator").getObject(1)));
	}

	@Test
	void factorTablesAreReadForTheWindowLength() throws Exception {
		assertEquals(1.128, Constants.getd2(2), 1e-12);
		assertEquals(2.059, Constants.getd2(4), 1e-12);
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
		assertTrue(Double.isNaN(result.column("C_p").getNumeric(0)));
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
