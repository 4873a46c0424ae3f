/*
 * Runs the model simulator's operators with the platform started once in command-line mode. A
 * parameterized test writes a one-operator process for each of four operator keys, runs it through
 * Launcher.run, and expects exit code 1 with output that isRefusedCheck accepts. Two tests call
 * the classes behind explain predictions and prescriptive analytics directly, on a random forest
 * or a linear regression learned from groups. The lift chart test assembles a process from LEARN
 * and CoreOperatorsTest's helpers, feeding GROUPS as both inputs.
 */
package com.solrevex.extension.modelsimulator;

import static com.solrevex.extension.core.CoreOperatorsTest.connect;
import static com.solrevex.extension.core.CoreOperatorsTest.operator;
import static com.solrevex.extension.core.CoreOperatorsTest.parameter;
import static com.solrevex.extension.core.CoreOperatorsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.extension.modelsimulator.explanation.ExplainPredictions;
import com.solrevex.extension.modelsimulator.optimizer.Individual;
import com.solrevex.extension.modelsimulator.optimizer.Optimizer;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.simulator.ModelSimulatorRenderer;
import com.solrevex.extension.modelsimulator.tools.KeyAndValue;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.learner.functions.linear.LinearRegression;
import com.solrevex.operator.learner.tree.RandomForestLearner;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

/**
 * The model simulator's operators run from the start: the four that check the installation in their static blocks
 * report the refused signature check; the lift chart is made on a host learner's model.
 */
public class ModelSimulatorOperatorsTest {

	/** Two groups: x, y near 1 (low) and near 10 (high). */
	static final String GROUPS = "x,y,kind\n1.0,1.2,low\n1.3,0.9,low\n0.8,1.1,low\n1.1,1.4,low\n9.0,8.0,low\n"
			+ "10.0,10.2,high\n10.3,9.9,high\n9.8,10.1,high\n10.1,10.4,high\n1.2,1.0,high\n";

	/**
	 * Static, so one folder serves the whole class; each parameterized run writes its own file
	 * named after the key.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** Gives the label role to kind of input 1 (as Role) and of input 2 (as Role2), learns a random forest on input 1. */
	static final String LEARN = operator("blending:set_role", "Role", "<list key=\"set_roles\">" + parameter("kind", "label") + "</list>")
			+ operator("blending:set_role", "Role2", "<list key=\"set_roles\">" + parameter("kind", "label") + "</list>")
			+ operator("core:random_forest", "Learn", parameter("number_of_trees", "5"))
			+ connect(null, "input 1", "Role", "example set input") + connect(null, "input 2", "Role2", "example set input")
			+ connect("Role", "example set output", "Learn", "training set");

	@ParameterizedTest
	@ValueSource(strings = { "model_simulator", "explain_predictions", "prescriptive_analytics", "text_vectorization" })
	void operatorsReportTheRefusedCheck(String key) throws Exception {
		// The process holds only the operator, with no parameters or connections.
		File process = Files.writeString(dir.resolve(key + ".xml"), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ operator("model_simulator:" + key, "Op", "") + "</process></operator></process>").toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output goes to an autoflushing UTF-8 stream and is decoded with the same charset, and
		// the printed text becomes each assertion's message.
		int exit = Launcher.run(process, List.of(), new PrintStream(out, true, StandardCharsets.UTF_8));
		String printed = out.toString(StandardCharsets.UTF_8);
		assertEquals(1, exit, printed);
		assertTrue(isRefusedCheck(printed), printed);
	}

	/**
	 * The init's signature check refused: its message where the init class is first loaded; where an earlier job
	 * (in this or another thread) loaded it, the class is unusable, and the check itself is seen to refuse.
	 */
	public static boolean isRefusedCheck(String printed) {
		// Where the message is printed, no verification is needed.
		if (printed.contains("No studio signature")) {
			return true;
		}
		try {
			// If the class verifies, the check would not refuse, so the failure has another cause
			// and the answer is false.
			JarVerifier.verify(PluginInitModelSimulator.class);
			return false;
		} catch (GeneralSecurityException e) {
			return printed.contains("PluginInitModelSimulator") || printed.contains("ExceptionInInitializerError");
		}
	}

	/** x near 1 is low, near 10 high; y = 2x + 1 throughout. */
	static ExampleSet groups(String label) {
		Attribute x = AttributeFactory.createAttribute("x", Ontology.REAL);
		Attribute y = AttributeFactory.createAttribute("y", Ontology.REAL);
		Attribute kind = AttributeFactory.createAttribute("kind", Ontology.BINOMINAL);
		// mapString gives each nominal its index in the mapping, which is the double value the
		// rows store for kind.
		double low = kind.getMapping().mapString("low");
		double high = kind.getMapping().mapString("high");
		// Any label other than "kind" puts the label role on y. The rows follow y = 2x + 1, e.g. x
		// 9.3 gives 19.6.
		return ExampleSets.from(x, y, kind).withRole(label.equals("kind") ? kind : y, Attributes.LABEL_NAME)
				.addRow(new double[] { 1.0, 3.0, low }).addRow(new double[] { 1.3, 3.6, low }).addRow(new double[] { 0.8, 2.6, low })
				.addRow(new double[] { 2.0, 5.0, low }).addRow(new double[] { 10.0, 21.0, high }).addRow(new double[] { 9.3, 19.6, high })
				.addRow(new double[] { 8.8, 18.6, high }).addRow(new double[] { 10.1, 21.2, high }).build();
	}

	static Model forest(ExampleSet training) throws Exception {
		RandomForestLearner learner = OperatorService.createOperator(RandomForestLearner.class);
		// Five trees, the same count LEARN gives the process's forest.
		learner.setParameter(RandomForestLearner.PARAMETER_NUMBER_OF_TREES, "5");
		return learner.learn(training);
	}

	/** What the explain predictions operator does per row, behind its check: x supports the class it predicts. */
	@Test
	void explanations() throws Exception {
		ExampleSet training = groups("kind");
		// One row made from the training statistics; x is then set to 9.5, inside the high group.
		ExampleSet row = ModelSimulatorRenderer.createPredictionData(new PreparationStatistics(training));
		row.getExample(0).setValue(row.getAttributes().get("x"), 9.5);
		ExplainPredictions explanation = new ExplainPredictions(forest(training), new PreparationStatistics(training));
		explanation.setSampleSize(300);
		// get() throws when no weight is named x, which fails the test.
		KeyAndValue x = explanation.getLocalAttributeWeightsForSingleExample(row, "high").stream()
				.filter(weight -> weight.getKey().equals("x")).findFirst().get();
		// The same x pushes toward "high" and away from "low", so its weight is positive for one
		// class and negative for the other.
		assertTrue(x.getValue() > 0.3, x.toString());
		assertTrue(explanation.getLocalAttributeWeightsForSingleExample(row, "low").stream()
				.anyMatch(weight -> weight.getKey().equals("x") && weight.getValue() < -0.3));
	}

	/** What the prescriptive analytics operator does, behind its check: the optimal row for a class and for a value. */
	@Test
	void optimalRows() throws Exception {
		ExampleSet training = groups("kind");
		Model model = forest(training);
		PreparationStatistics statistics = new PreparationStatistics(training);
		// The fixed seed 2001 makes the search repeat, so its best row for "low" can be scored by
		// the same forest and must be predicted "low".
		Individual best = new Optimizer(true, Optimizer.Direction.MAXIMIZE, "low", 0).run(model, statistics,
				ModelSimulatorRenderer.createPredictionData(statistics), RandomGenerator.getRandomGenerator(true, 2001));
		ExampleSet scored = model.apply(best.getExampleSet());
		assertEquals("low", scored.getExample(0).getValueAsString(scored.getAttributes().getPredictedLabel()));

		ExampleSet regression = groups("y");
		// With kind removed, x is the only regular attribute left for the regression.
		regression.getAttributes().remove(regression.getAttributes().get("kind"));
		LinearRegression learner = OperatorService.createOperator(LinearRegression.class);
		Model line = learner.learn(regression);
		PreparationStatistics regressionStatistics = new PreparationStatistics(regression);
		// Targeting the value 15 on y = 2x + 1 leads to x = 7, which is checked within 0.3.
		Optimizer optimizer = new Optimizer(false, Optimizer.Direction.SPECIFIC_VALUE, null, 15);
		optimizer.setGenerationsLimit(60, 20);
		best = optimizer.run(line, regressionStatistics, ModelSimulatorRenderer.createPredictionData(regressionStatistics),
				RandomGenerator.getRandomGenerator(true, 2001));
		assertEquals(7, best.getExampleSet().getExample(0).getValue(best.getExampleSet().getAttributes().get("x")), 0.3);
	}

	@Test
	void liftChart() throws Exception {
		// Role labels input 1 for learning and Role2 labels input 2 for the test data; both inputs
		// get the same GROUPS text.
		List<String> lines = run(dir, LEARN + operator("model_simulator:lift_chart", "Lift", parameter("target class", "high"))
				+ connect("Learn", "model", "Lift", "model") + connect("Role2", "example set output", "Lift", "test data")
				+ connect("Lift", "lift chart", null, "result 1"), GROUPS, GROUPS);
		assertTrue(lines.contains("Lift chart for: high."), lines.toString());
		// The chart output must name the confidence column of the target class.
		assertTrue(lines.stream().anyMatch(line -> line.contains("confidence(high)")), lines.toString());
	}
}
