/*
 * Checks the statistics operators by creating each one by its key, running it alone in a fresh
 * process and comparing its output rows with values from Apache Commons Math or worked by hand. It
 * also checks the row limit that applies without a valid license, and the license key dialog.
 */
package com.elnoza.operator.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.math3.stat.inference.ChiSquareTest;
import org.apache.commons.math3.stat.inference.GTest;
import org.apache.commons.math3.stat.inference.TTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.elnoza.gui.wizards.LicenseKeyActivationDialog;
import com.elnoza.license.LicenseManager;
import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.UserError;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.tools.Ontology;

/** The statistics operators, created from the extension list and run in a process, without a license. */
class StatisticsExtensionTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the platform once in command-line mode before any test creates operators or
		// processes.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	private static ExampleSet numbers(String name, double... values) {
		// One real attribute, with one row per given value, in order.
		Attribute attribute = AttributeFactory.createAttribute(name, Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(attribute);
		for (double value : values) {
			builder.addRow(new double[] { value });
		}
		return builder.build();
	}

	private static ExampleSet colours(String... values) {
		Attribute attribute = AttributeFactory.createAttribute("colour", Ontology.NOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(attribute);
		for (String value : values) {
			// Each string is mapped to its index in the attribute's nominal mapping, and that
			// index is the stored row value.
			builder.addRow(new double[] { attribute.getMapping().mapString(value) });
		}
		return builder.build();
	}

	/** Runs one operator with the inputs on its first input ports and returns all its outputs. */
	private static List<IOObject> run(String key, Map<String, String> parameters, IOObject... inputs) throws Exception {
		Process process = new Process();
		Operator operator = OperatorService.createOperator("statistics:" + key);
		parameters.forEach(operator::setParameter);
		process.getRootOperator().getSubprocess(0).addOperator(operator);
		for (int i = 0; i < inputs.length; i++) {
			process.getRootOperator().getProcessInput(i + 1).connectTo(operator.getInputPorts().getPortByIndex(i));
		}
		// Every output port is wired to a process result in the same order, so the returned list
		// follows the operator's output ports and tests can pick results by index.
		for (int i = 0; i < operator.getOutputPorts().getNumberOfPorts(); i++) {
			operator.getOutputPorts().getPortByIndex(i).connectTo(process.getRootOperator().getProcessResult(i + 1));
		}
		return process.run(new IOContainer(inputs)).asList();
	}

	private static double value(ExampleSet set, int row, String attribute) {
		return set.getExample(row).getValue(set.getAttributes().get(attribute));
	}

	@Test
	void tTestAgainstExpectedMean() throws Exception {
		double[] values = { 4.8, 5.2, 5.9, 6.1, 5.5 };
		// The expected mean is given as an attribute name and value pair, and the sample mean is
		// (4.8 + 5.2 + 5.9 + 6.1 + 5.5) / 5 = 5.5.
		ExampleSet result = (ExampleSet) run("t_test_expectation", Map.of("expected_means", "x\u001f5.0"), numbers("x", values)).get(0);
		// The operator's t statistic and p-value must match a one-sample t-test from Apache
		// Commons Math against 5.0.
		assertEquals(new TTest().t(5.0, values), value(result, 0, "t_statistic"), 1e-12);
		assertEquals(new TTest().tTest(5.0, values), value(result, 0, "p_value"), 1e-12);
		assertEquals(5.5, value(result, 0, "mean"), 1e-12);
	}

	@Test
	void tTestTakesAnAlphaAboveOneHalf() throws Exception {
		// A confidence_level of 0.6 must be accepted, and with the p-value below 0.6 the null
		// hypothesis must be reported as rejected.
		ExampleSet result = (ExampleSet) run("t_test_expectation", Map.of("expected_means", "x\u001f5.0", "confidence_level", "0.6"),
				numbers("x", 4.8, 5.2, 5.9, 6.1, 5.5)).get(0);
		assertTrue(value(result, 0, "p_value") < 0.6);
		assertEquals("true", result.getExample(0).getNominalValue(result.getAttributes().get("null_hypothesis_rejected")));
	}

	@Test
	void unlicensedRowLimitAllowsOneHundredFiftyAndRefusesMore() throws Exception {
		// The limit checks below depend on no valid license being present.
		assertFalse(LicenseManager.isLicenseValid(PluginInitStatisticsExtension.PRODUCT_NAME));
		// 150 rows of zeros still give one result row, while 151 rows are refused with the license
		// size error, whose message names 150.
		assertEquals(1, ((ExampleSet) run("t_test_expectation", Map.of("expected_means", "x\u001f0"), numbers("x", new double[150])).get(0)).size());
		UserError error = assertThrows(UserError.class,
				() -> run("t_test_expectation", Map.of("expected_means", "x\u001f0"), numbers("x", new double[151])));
		assertEquals("statistics.license_exceeded_data_size", error.getErrorIdentifier());
		assertTrue(error.getMessage().contains("150"), error.getMessage());
	}

	@Test
	void gTestAndChiSquareCompareFrequencies() throws Exception {
		ExampleSet a = colours("red", "red", "red", "blue", "green", "green");
		ExampleSet b = colours("red", "blue", "blue", "blue", "green", "green");
		// counts per value in the same order for both sets: red, blue, green
		long[] countsA = { 3, 1, 2 };
		long[] countsB = { 1, 3, 2 };
		// With the two sets on the first two input ports, the G statistic and p-value must equal
		// the Commons Math comparison of the two count arrays.
		ExampleSet g = (ExampleSet) run("g_test", Map.of(), a, b).get(0);
		assertEquals(new GTest().gDataSetsComparison(countsA, countsB), value(g, 0, "test_statistic"), 1e-12);
		assertEquals(new GTest().gTestDataSetsComparison(countsA, countsB), value(g, 0, "p_value"), 1e-12);
		// The operator keyed fisher_exact_test is expected to give the chi-square two-sample
		// p-value for the same counts.
		ExampleSet chi = (ExampleSet) run("fisher_exact_test", Map.of(), a, b).get(0);
		assertEquals(new ChiSquareTest().chiSquareTestDataSetsComparison(countsA, countsB), value(chi, 0, "p_value"), 1e-12);
		// A first input of 251 rows must make g_test fail with a user error.
		assertThrows(UserError.class, () -> run("g_test", Map.of(), colours(new String[251]), b));
	}

	@Test
	void spearmanMatrixWithPValues() throws Exception {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		ExampleSetBuilder builder = ExampleSets.from(x, y);
		double[][] rows = { { 1, 10 }, { 2, 40 }, { 3, 30 }, { 4, 50 } };
		for (double[] row : rows) {
			builder.addRow(row);
		}
		List<IOObject> outputs = run("spearmans_correlation_matrix", Map.of(), builder.build());
		// The correlation matrix is the first output; entry (0, 1) pairs x with y.
		NumericalMatrix matrix = (NumericalMatrix) outputs.get(0);
		// ranks of y: 1, 3, 2, 4 against 1, 2, 3, 4: rho = 1 - 6 * 2 / (4 * 15) = 0.8
		assertEquals(0.8, matrix.getValue(0, 1), 1e-12);
		assertEquals(1.0, matrix.getValue(1, 1), 1e-12);
		// Besides the correlation matrix, at least two more matrix outputs must come out.
		assertTrue(outputs.stream().filter(o -> o instanceof NumericalMatrix).count() >= 3);
	}

	@Test
	void activationDialogRejectsKeyThatDoesNotVerify() throws Exception {
		PluginInitStatisticsExtension.initPlugin();
		LicenseKeyActivationDialog[] dialog = new LicenseKeyActivationDialog[1];
		// Swing components are created and changed on the event thread through invokeAndWait,
		// which also makes the test wait for each step.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new LicenseKeyActivationDialog(null, "key",
				PluginInitStatisticsExtension.PRODUCT_INFORMATION));
		List<Component> components = new ArrayList<>();
		collect(dialog[0].getContentPane(), components);
		// The fields are taken in the order collect finds them, depth first; the first is filled
		// with an e-mail address and the second with a key text that must fail verification.
		List<JTextField> fields = components.stream().filter(c -> c instanceof JTextField).map(c -> (JTextField) c).toList();
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText("someone@example.org");
			fields.get(1).setText("bm90LWEta2V5.c2lnbmF0dXJl");
		});
		// No button is pressed: the invalid-license label must already show after the text
		// changes.
		assertTrue(components.stream().anyMatch(c -> c instanceof JLabel && "License invalid.".equals(((JLabel) c).getText())));
		SwingUtilities.invokeAndWait(dialog[0]::dispose);
	}

	/**
	 * Walks the component tree depth first, adding each parent before its children; every Swing
	 * component is a Container, so the walk reaches all nested ones.
	 */
	private static void collect(Container container, List<Component> into) {
		for (Component component : container.getComponents()) {
			into.add(component);
			if (component instanceof Container) {
				collect((Container) component, into);
			}
		}
	}
}
