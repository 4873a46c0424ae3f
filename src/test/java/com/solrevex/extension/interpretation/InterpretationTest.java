/*
 * Drives the interpretation extension's operators end to end. Each test builds a process from the
 * operator and connect helpers, feeds it small tables or CSV text, and checks the printed or
 * returned results against values worked out by hand. Most explanation tests share one fixture: a
 * target that is exactly linear, learnt by linear regression, so every importance follows from the
 * coefficients and the column means. A hand-built two-leaf tree on a synthetic split column serves
 * the conformal prediction tests and the tree explanation tests. Launcher.start runs once before
 * the tests, and the file-based runs all use the shared temporary directory.
 */
package com.solrevex.extension.interpretation;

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
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Belt;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.modelsimulator.ModelSimulatorOperatorsTest;
import com.solrevex.Process;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.classification.AdaptiveSetConformalClassificationModel;
import com.solrevex.extension.interpretation.algorithm.conformal_prediction.regression.LIMEConformalRegressionModel;
import com.solrevex.extension.modeling.predictive.trees.advanced.AdvancedDecisionTreeModel;
import com.solrevex.extension.modeling.predictive.trees.advanced.DecisionTree;
import com.solrevex.extension.modeling.predictive.trees.advanced.DecisionTreeEdge;
import com.solrevex.extension.modeling.predictive.trees.advanced.EdgeValueRange;
import com.solrevex.extension.modeling.predictive.trees.advanced.TreeValue;
import com.solrevex.extension.modeling.predictive.trees.advanced.ValueDistribution;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.learner.IOTablePredictionModel;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ports.metadata.table.TableMetaData;

/** The interpretation operators, run from process files on small CSV files. */
class InterpretationTest {

	/**
	 * Shared by every test that runs a process from files; because the field is static, JUnit
	 * fills it once for the whole class.
	 */
	@TempDir
	static Path dir;

	/** y = 2a + 3b - c on a grid of a and b from 0 to 4, c = (2a + b) mod 5 (means 2, 2 and 2). */
	static final String TRAINING;

	static {
		StringBuilder csv = new StringBuilder("a,b,c,y\n");
		for (int a = 0; a <= 4; a++) {
			for (int b = 0; b <= 4; b++) {
				// Each of the 25 (a, b) pairs gives one row, e.g. a = 1, b = 3 gives c = 0 and y =
				// 11. For a fixed a, c takes each residue once, and the same holds for a fixed b,
				// so c's mean is 2 and c is not collinear with a or b.
				int c = (2 * a + b) % 5;
				csv.append(a).append(',').append(b).append(',').append(c).append(',').append(2 * a + 3 * b - c).append('\n');
			}
		}
		TRAINING = csv.toString();
	}

	/**
	 * Marks y as the label and learns from whatever arrives at input 1. Since y is exactly linear
	 * in a, b and c, the learnt model should be y = 2a + 3b - c, which the expected values below
	 * rely on.
	 */
	static final String LEARN = operator("blending:set_role", "Role",
			"<list key=\"set_roles\">" + parameter("y", "label") + "</list>") + operator("core:linear_regression", "Learn", "")
			+ connect(null, "input 1", "Role", "example set input") + connect("Role", "example set output", "Learn", "training set");

	@BeforeAll
	static void start() throws Exception {
		// Runs once before all tests, so every process and operator created below comes after this
		// start.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** The linear regression's interpretation of the rows (4, 0, 2) and (0, 4, 4): importance per row and name. */
	static Map<String, Double> interpret(String algorithm, String parameters) throws Exception {
		// The second overload puts the training CSV at input 1 through LEARN and these two rows at
		// input 2.
		List<String> lines = interpret(algorithm, parameters, TRAINING, "a,b,c\n4,0,2\n0,4,4\n");
		// Two explained rows times three columns give six importance lines, keyed "0a" to "1c".
		Map<String, Double> importances = importances(lines, 6);
		// the explained rows with their interpretation, the global weights and the model follow
		assertEquals("a,b,c,interpretation,Interpreted Column", lines.get(7));
		assertTrue(lines.get(8).startsWith("4,0,2,") && lines.get(8).endsWith(",prediction(y)"), lines.get(8));
		assertTrue(lines.get(10).startsWith("AttributeWeights"), lines.toString());
		assertTrue(lines.get(lines.size() - 1).contains("LinearModel"), lines.toString());
		return importances;
	}

	/** The printed results of interpreting the linear regression learnt on the training data for the test rows. */
	static List<String> interpret(String algorithm, String parameters, String training, String test) throws Exception {
		// Learn's passed-through example set serves as the training data, its model as mod, and
		// input 2 as the rows to explain. The four outputs come back in the order importance,
		// example set, global weights, model. The local random seed is switched on for every run.
		return run(dir, LEARN
				+ operator("interpretation:generate_interpretation", "Interpret", parameter("algorithm", algorithm)
						+ parameter("use_local_random_seed", "true") + parameters)
				+ connect("Learn", "model", "Interpret", "mod") + connect("Learn", "exampleSet", "Interpret", "training")
				+ connect(null, "input 2", "Interpret", "test") + connect("Interpret", "importance", null, "result 1")
				+ connect("Interpret", "example set", null, "result 2") + connect("Interpret", "global weights", null, "result 3")
				+ connect("Interpret", "model", null, "result 4"), training, test);
	}

	/** The first importances printed, per row and name. */
	static Map<String, Double> importances(List<String> lines, int count) {
		assertEquals("Row No,Name,Importance", lines.get(0));
		Map<String, Double> importances = new HashMap<>();
		// Skips the header and reads exactly count lines, so count must equal the explained rows
		// times their columns.
		for (String line : lines.subList(1, count + 1)) {
			String[] cells = line.split(",");
			// Joins the row number and the column name without a separator, e.g. row 0 and column
			// a give "0a".
			importances.put(cells[0] + cells[1], Double.parseDouble(cells[2]));
		}
		return importances;
	}

	/** Importance = prediction with the row's own value minus with a training value drawn for the column: b (x - mean). */
	static void assertShapleyLike(Map<String, Double> importances, double tolerance) {
		// With coefficients 2, 3, -1 and means 2, 2, 2, row (4, 0, 2) gives 2·2 = 4, 3·(-2) = -6
		// and -1·0 = 0; row (0, 4, 4) gives -4, 6 and -2.
		assertEquals(4, importances.get("0a"), tolerance);
		assertEquals(-6, importances.get("0b"), tolerance);
		assertEquals(0, importances.get("0c"), tolerance);
		assertEquals(-4, importances.get("1a"), tolerance);
		assertEquals(6, importances.get("1b"), tolerance);
		assertEquals(-2, importances.get("1c"), tolerance);
	}

	@Test
	void shapley() throws Exception {
		// With 2000 samples per row, the sampled estimate must land within 0.2 of these values.
		assertShapleyLike(interpret("Shapley", parameter("sample_size", "2000")), 0.2);
	}

	@Test
	void kernelShap() throws Exception {
		// within about three standard errors (0.2 with 2000 samples)
		String samples = parameter("sample_size", "2000");
		assertShapleyLike(interpret("KernelSHAP", samples), 0.6);
		// a row whose prediction is far from the mean one: b (x - mean) = 2 * -2, 3 * -2, -1 * -2
		Map<String, Double> far = importances(interpret("KernelSHAP", samples, TRAINING, "a,b,c\n0,0,0\n"), 3);
		assertEquals(-4, far.get("0a"), 0.6);
		assertEquals(-6, far.get("0b"), 0.6);
		assertEquals(2, far.get("0c"), 0.6);
		// two columns (y = 2a + 3b): each sample replaces one of them, which leaves the difference of the
		// importances to b (x - mean): 3 * -2 - 2 * (4 - 2) = -10
		StringBuilder training = new StringBuilder("a,b,y\n");
		// Same grid without c, so the learnt model is y = 2a + 3b and each row gets two
		// importances.
		for (int a = 0; a <= 4; a++) {
			for (int b = 0; b <= 4; b++) {
				training.append(a).append(',').append(b).append(',').append(2 * a + 3 * b).append('\n');
			}
		}
		Map<String, Double> two = importances(interpret("KernelSHAP", samples, training.toString(), "a,b\n4,0\n"), 2);
		// Only the difference is checked. Row (4, 0) gives 2·(4-2) = 4 for a and 3·(0-2) = -6 for
		// b, and -6 - 4 = -10.
		assertEquals(-10, two.get("0b") - two.get("0a"), 0.6);
	}

	@Test
	void limeExplanations() throws Exception {
		// the local linear surrogate finds the coefficients
		Map<String, Double> linear = interpret("LIME", parameter("sample_size", "500")
				+ parameter("explanation_algorithm", "Linear Regression"));
		// The model is exactly linear, so a linear surrogate fitted around either row recovers the
		// coefficients; one row per coefficient is checked.
		assertEquals(2, linear.get("0a"), 0.1);
		assertEquals(3, linear.get("1b"), 0.1);
		assertEquals(-1, linear.get("0c"), 0.1);
		// the correlation of each column with the prediction has the coefficient's sign
		Map<String, Double> correlation = interpret("LIME", parameter("sample_size", "500")
				+ parameter("explanation_algorithm", "Correlation"));
		// Only order and signs are asserted: b's coefficient 3 exceeds a's 2, both are positive,
		// and c's -1 is negative.
		assertTrue(correlation.get("0b") > correlation.get("0a") && correlation.get("0a") > 0 && correlation.get("0c") < 0,
				correlation.toString());
		// the regression tree's weights rank the columns by their effect
		Map<String, Double> tree = interpret("LIME", parameter("sample_size", "500")
				+ parameter("explanation_algorithm", "DecisionTree"));
		// The tree's weights are compared as plain numbers, so c's weight must still come out
		// below a's even though c's effect is negative.
		assertTrue(tree.get("0b") > tree.get("0a") && tree.get("0a") > tree.get("0c"), tree.toString());
	}

	@Test
	void explainPredictionsIsRefusedBySignatureCheck() throws Exception {
		// Same graph as the interpret helper, but written to a file so it goes through
		// Launcher.run and returns an exit code.
		File process = Files.writeString(dir.resolve("explain.xml"), "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ LEARN + operator("interpretation:generate_interpretation", "Interpret", parameter("algorithm", "Explain Predictions"))
				+ connect("Learn", "model", "Interpret", "mod") + connect("Learn", "exampleSet", "Interpret", "training")
				+ connect(null, "input 2", "Interpret", "test") + connect("Interpret", "importance", null, "result 1")
				+ "</process></operator></process>").toFile();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The training CSV arrives at input 1 and the single row to explain at input 2. Output is
		// collected as UTF-8 so it can be searched afterwards.
		int exit = Launcher.run(process, List.of(Files.writeString(dir.resolve("t.csv"), TRAINING).toFile(),
				Files.writeString(dir.resolve("e.csv"), "a,b,c\n4,0,2\n").toFile()), new PrintStream(out, true, StandardCharsets.UTF_8));
		// The process must end with exit code 1, and its output must pass the shared check from
		// the model simulator tests.
		assertEquals(1, exit);
		assertTrue(ModelSimulatorOperatorsTest.isRefusedCheck(out.toString(StandardCharsets.UTF_8)), out.toString(StandardCharsets.UTF_8));
	}

	static List<String> univariate(String method) throws Exception {
		// Computes a curve for the single column a over 5 bins, from the training set passed on by
		// Learn and its model, and prints the curve table.
		return run(dir, LEARN + operator("interpretation:univariate_interpretation", "Curve", parameter("method", method)
				+ parameter("number_of_bins", "5") + parameter("attribute_filter_type", "single") + parameter("attribute", "a"))
				+ connect("Learn", "exampleSet", "Curve", "exa") + connect("Learn", "model", "Curve", "model")
				+ connect("Curve", "exa", null, "result 1"), TRAINING);
	}

	@Test
	void partialDependence() throws Exception {
		// the mean prediction with a set to 0, 0.8, 1.6, 2.4, 3.2 (rounded, a being integer): 2a + 3*2 - 2
		List<String> lines = univariate("PDP");
		assertEquals("a,PDP(a)", lines.get(0));
		// The grid points 0, 0.8, 1.6, 2.4 and 3.2, rounded to whole numbers; 1.6 and 2.4 both
		// round to 2, so 2 appears twice.
		int[] grid = { 0, 1, 2, 2, 3 };
		for (int i = 0; i < 5; i++) {
			String[] cells = lines.get(i + 1).split(",");
			assertEquals(grid[i], Double.parseDouble(cells[0]), 1e-9);
			// With b and c at their mean 2, the mean prediction is 2a + 6 - 2, e.g. 2·3 + 4 = 10
			// at a = 3.
			assertEquals(2 * grid[i] + 4, Double.parseDouble(cells[1]), 1e-6);
		}
	}

	@Test
	void accumulatedLocalEffects() throws Exception {
		// the effects accumulate the slope 2 of a over its range 0 to 4
		List<String> lines = univariate("ALE");
		assertEquals("a,ALE(a)", lines.get(0));
		// The first row is the baseline. The loop reads the next four rows and requires each
		// effect to be no smaller than the one before.
		double first = Double.parseDouble(lines.get(1).split(",")[1]);
		double previous = first;
		for (String line : lines.subList(2, 6)) {
			double effect = Double.parseDouble(line.split(",")[1]);
			assertTrue(effect >= previous, lines.toString());
			previous = effect;
		}
		// The total rise from the first row to the last is slope 2 times a's range 4, which is 8.
		assertEquals(8, previous - first, 1e-6);
	}

	@Test
	void neighbourhoodPerRow() throws Exception {
		// Three input rows with seven samples each. Column a spans 1 to 4, b spans 10 to 40, and g
		// takes the values x and y.
		List<String> lines = run(dir, operator("interpretation:generate_neighborhood", "Neighbours", parameter("sample_size", "7")
				+ parameter("use_local_random_seed", "true")) + connect(null, "input 1", "Neighbours", "example set")
				+ connect("Neighbours", "collection of example sets", null, "result 1"), "a,b,g\n1,10,x\n2,20,y\n4,40,x\n");
		// one weighted table of 7 rows per input row, drawn on the columns' ranges
		assertEquals("Collection of 3 objects", lines.get(0));
		// Four columns (a, b, g and the added weight) by seven rows, once per input row.
		assertEquals(3, lines.stream().filter(l -> l.equals("Table (4x7)")).count());
		assertEquals(3, lines.stream().filter(l -> l.equals("a | b | g | weight")).count());
		for (String line : lines) {
			String[] cells = line.split(" \\| ");
			if (cells.length == 4 && !cells[0].equals("a")) {
				double a = Double.parseDouble(cells[0]);
				double weight = Double.parseDouble(cells[3]);
				// Data lines split on " | " into four cells, and the header starting with a is
				// skipped. Every drawn a must stay in the input's range 1 to 4, every weight in
				// (0, 1], and every category among the input's.
				assertTrue(a >= 1 && a <= 4 && weight > 0 && weight <= 1 && List.of("x", "y").contains(cells[2]), line);
			}
		}
	}

	@Test
	void neighbourhoodWeighsNominalValuesByTheirCategory() throws Exception {
		// the drawn values' dictionary lists the categories in the order drawn, not always the input's
		List<String> lines = run(dir, operator("interpretation:generate_neighborhood", "Neighbours", parameter("sample_size", "10")
				+ parameter("use_local_random_seed", "true")) + connect(null, "input 1", "Neighbours", "example set")
				+ connect("Neighbours", "collection of example sets", null, "result 1"), "g\nx\ny\n");
		// a drawn value equal to the row's own weighs 1, another one exp(-1 / 0.2^2)
		List<String> own = List.of("x", "y");
		// Starts at -1 so the first header moves it to 0, the index of input row x; the second
		// header moves it to 1, for row y.
		int table = -1;
		for (String line : lines) {
			String[] cells = line.split(" \\| ");
			if (line.equals("g | weight")) {
				table++;
			} else if (cells.length == 2) {
				// exp(-1 / 0.04) is exp(-25), compared within 1e-12. Header lines also split into
				// two cells, but the first branch catches them.
				assertEquals(cells[0].equals(own.get(table)) ? 1 : Math.exp(-25), Double.parseDouble(cells[1]), 1e-12, line);
			}
		}
		// Exactly two headers, one per input row.
		assertEquals(1, table);
	}

	@Test
	void groupMeansWithText() throws Exception {
		List<String> lines = run(dir, operator("interpretation:interpret_groups", "Groups", parameter("group_column", "g")
				+ parameter("text_explanation", "true")) + connect(null, "input 1", "Groups", "exa")
				+ connect("Groups", "exa", null, "result 1"), "a,b,g\n1,10,x\n2,20,y\n4,40,x\n");
		// per column the deviation of the group's min-max normed mean from the column's: x's means 2.5 and 25 are
		// 0.5 normed against 4/9 overall (+12.5%), y's 2 and 20 are 1/3 (-25%)
		assertEquals("Categories,Column Names,Values Text,Values", lines.get(0));
		// a ranges from 1 to 4, so its mean 7/3 norms to 4/9. x's mean 2.5 norms to 0.5, and 0.5 /
		// (4/9) - 1 = 0.125; y's mean 2 norms to 1/3, giving -0.25. b is a times ten, so it yields
		// the same values; rows run by column, then category.
		String[][] expected = { { "x", "a", "12.50% larger", "0.125" }, { "y", "a", "25.00% smaller", "-0.25" },
				{ "x", "b", "12.50% larger", "0.125" }, { "y", "b", "25.00% smaller", "-0.25" } };
		for (int i = 0; i < 4; i++) {
			String[] cells = lines.get(i + 1).split(",");
			assertEquals(expected[i][0] + expected[i][1], cells[0] + cells[1]);
			assertEquals("For category \"" + expected[i][0] + "\" the values of \"" + expected[i][1] + "\" are on average "
					+ expected[i][2] + " compared to the complete column", cells[2]);
			// The text shows the deviation as a percentage with two decimals; the last cell holds
			// it as a plain number.
			assertEquals(Double.parseDouble(expected[i][3]), Double.parseDouble(cells[3]), 1e-9);
		}
	}

	@Test
	void groupColumnNamesMetaDataNamesTheNumericColumns() throws Exception {
		Operator groups = OperatorService.createOperator("interpretation:interpret_groups");
		groups.setParameter("group_column", "g");
		// Two rows: a real column, a 53-bit integer column, and a nominal group column with the
		// values x0 and x1.
		Table table = Builders.newTableBuilder(2).addReal("a", i -> i).addInt53Bit("b", i -> i).addNominal("g", i -> "x" + i)
				.build(Belt.defaultContext());
		// Only the meta data is transformed and the operator never runs, so this checks what the
		// output announces from the input's meta data alone.
		groups.getInputPorts().getPortByName("exa").receiveMD(new TableMetaData(new IOTable(table), false));
		groups.transformMetaData();
		TableMetaData result = (TableMetaData) groups.getOutputPorts().getPortByName("exa").getMetaData();
		// Both numeric columns, real and integer, appear among the column names, and the group
		// values become the categories.
		assertEquals(Set.of("a", "b"), result.column("Column Names").getDictionary().getValueSet());
		assertEquals(Set.of("x0", "x1"), result.column("Categories").getDictionary().getValueSet());
	}

	/** x = (i + 0.5) / 200; every fifth row gets the other class or the noise ((37 i) mod 11 - 5) / 10. */
	static Table rows(boolean nominal, int parity) {
		// Keeps 100 of the 200 indices: the even ones for parity 0, the odd ones for parity 1, so
		// the two tables never share a row.
		int[] index = java.util.stream.IntStream.range(0, 200).filter(i -> i % 2 == parity).toArray();
		var builder = Builders.newTableBuilder(index.length).addReal("x", r -> (index[r] + 0.5) / 200);
		if (nominal) {
			// Indices below 100 have x below 0.5 (index 99 gives 0.4975, index 100 gives 0.5025)
			// and class a; the rest get b. An index divisible by 5 swaps the class, which affects
			// 20 of the 100 rows in either half.
			builder.addNominal("y", r -> (index[r] < 100) != (index[r] % 5 == 0) ? "a" : "b");
		} else {
			// The noise runs from -0.5 to 0.5, e.g. index 3 gives (111 mod 11 - 5) / 10 = (1 - 5)
			// / 10 = -0.4.
			builder.addReal("y", r -> (index[r] < 100 ? 1 : 3) + ((37 * index[r]) % 11 - 5) / 10.0);
		}
		return builder.addMetaData("y", ColumnRole.LABEL).build(Belt.defaultContext());
	}

	/** A tree splitting x at 0.5: leaves a 0.8 / b 0.2 and b 0.8 / a 0.2, or the means 1 and 3. */
	static IOTablePredictionModel tree(boolean nominal) {
		ValueDistribution low;
		ValueDistribution high;
		if (nominal) {
			low = new ValueDistribution(ValueDistribution.Type.DISCRETE, new TreeValue[] {
					new TreeValue(0.8, TreeValue.Type.STRING, "a"), new TreeValue(0.2, TreeValue.Type.STRING, "b") });
			high = new ValueDistribution(ValueDistribution.Type.DISCRETE, new TreeValue[] {
					new TreeValue(0.2, TreeValue.Type.STRING, "a"), new TreeValue(0.8, TreeValue.Type.STRING, "b") });
		} else {
			low = new ValueDistribution(ValueDistribution.Type.CONTINUOUS, new TreeValue[] {
					new TreeValue(1, TreeValue.Type.REAL, 1.0), new TreeValue(1, TreeValue.Type.REAL, 0.3) });
			high = new ValueDistribution(ValueDistribution.Type.CONTINUOUS, new TreeValue[] {
					new TreeValue(1, TreeValue.Type.REAL, 3.0), new TreeValue(1, TreeValue.Type.REAL, 0.3) });
		}
		// Two edges on the same split value 0.5, one for values below it and one for values from
		// it upward. Each ends in a leaf of 100 rows with no further edges.
		List<DecisionTreeEdge> edges = List.of(
				new DecisionTreeEdge(null, new EdgeValueRange<>(true, false, Double.NEGATIVE_INFINITY, 0.5, false), List.of(), List.of(),
						new DecisionTree(-1, 100, low, List.of())),
				new DecisionTreeEdge(null, new EdgeValueRange<>(true, true, 0.5, Double.POSITIVE_INFINITY, false), List.of(), List.of(),
						new DecisionTree(-1, 100, high, List.of())));
		// The root carries the low distribution and both edges; the even rows of the same kind are
		// passed in beside it.
		return new AdvancedDecisionTreeModel(new DecisionTree(0, 200, low, edges), rows(nominal, 0));
	}

	/** Calibrates the tree on the even rows and applies the conformal model to the odd ones. */
	static Table conformal(boolean nominal, String parameters) throws Exception {
		// Conformal takes calibration rows from input 1 and the model from input 2; the model it
		// builds is then applied to input 3.
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ operator("interpretation:conformal_prediction", "Conformal", parameters + parameter("use_local_random_seed", "true"))
				+ operator("core:apply_model", "Apply", "") + connect(null, "input 1", "Conformal", "calibration")
				+ connect(null, "input 2", "Conformal", "mod") + connect("Conformal", "model", "Apply", "model")
				+ connect(null, "input 3", "Apply", "unlabelled data") + connect("Apply", "labelled data", null, "result 1")
				+ "</process></operator></process>");
		// Even rows calibrate and odd rows are predicted, so no calibration row is scored again;
		// the first result is the labelled odd table.
		return ((IOTable) process.run(new IOContainer(new IOTable(rows(nominal, 0)), tree(nominal),
				new IOTable(rows(nominal, 1)))).getElementAt(0)).getTable();
	}

	/** The importances (per row and name) of the regression tree for the test rows, explained on the training rows. */
	static Map<String, Double> explainTree(String algorithm, Table training, Table test) throws Exception {
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ operator("interpretation:generate_interpretation", "Interpret", parameter("algorithm", algorithm)
						+ parameter("sample_size", "500") + parameter("use_local_random_seed", "true"))
				+ connect(null, "input 1", "Interpret", "training") + connect(null, "input 2", "Interpret", "mod")
				+ connect(null, "input 3", "Interpret", "test") + connect("Interpret", "importance", null, "result 1")
				+ "</process></operator></process>");
		// The importance table is read through its columns rather than printed, so the values keep
		// full precision.
		Table importances = ((IOTable) process.run(new IOContainer(new IOTable(training), tree(false), new IOTable(test)))
				.getElementAt(0)).getTable();
		Map<String, Double> result = new HashMap<>();
		for (int i = 0; i < importances.height(); i++) {
			// Row No is numeric, so it is cast to int before joining, e.g. 0 and x give "0x".
			result.put((int) importances.column("Row No").getNumeric(i) + (String) importances.column("Name").getObject(i),
					importances.column("Importance").getNumeric(i));
		}
		return result;
	}

	@Test
	void limeExplainsOnTrainingRowsWithAMissingValue() throws Exception {
		// Every x equals the even rows' own value (index 2i gives (2i + 0.5) / 200) except the
		// first, which becomes missing.
		Table training = Builders.newTableBuilder(rows(false, 0)).replaceReal("x", i -> i == 0 ? Double.NaN : (2 * i + 0.5) / 200)
				.build(Belt.defaultContext());
		// The single test row at x = 0.75 falls in the upper leaf.
		Map<String, Double> importances = explainTree("LIME", training, Builders.newTableBuilder(1).addReal("x", i -> 0.75)
				.build(Belt.defaultContext()));
		// the tree's prediction rises with x
		assertTrue(importances.get("0x") > 0, importances.toString());
	}

	@Test
	void kernelShapExplainsRowsWithADateColumn() throws Exception {
		// The date column counts whole days from the epoch, one day per row.
		Table training = Builders.newTableBuilder(rows(false, 0)).addDateTime("d", i -> Instant.ofEpochSecond(86_400L * i))
				.build(Belt.defaultContext());
		// Both test rows share the same date, so d does not separate them; x puts row 0 in the
		// lower leaf and row 1 in the upper one.
		Table test = Builders.newTableBuilder(2).addReal("x", i -> i == 0 ? 0.25 : 0.75)
				.addDateTime("d", i -> Instant.ofEpochSecond(0)).build(Belt.defaultContext());
		// each sample replaces x or d: x drawn gives 2 on average, for the predictions 1 and 3; d leaves them
		Map<String, Double> importances = explainTree("KernelSHAP", training, test);
		// Row 0 predicts 1, and 1 minus the average 2 gives -1 for x; row 1 gives 3 - 2 = 1. Only
		// the differences to d are asserted.
		assertEquals(-1, importances.get("0x") - importances.get("0d"), 0.3);
		assertEquals(1, importances.get("1x") - importances.get("1d"), 0.3);
	}

	/** The share of rows whose label is in their set, and whether every set has the given size. */
	static double coverage(Table result, int setSize) {
		int covered = 0;
		for (int i = 0; i < result.height(); i++) {
			// The prediction set arrives as one string, with classes separated by a comma and a
			// space.
			List<String> set = List.of(((String) result.column("prediction set").getObject(i)).split(", "));
			assertEquals(setSize, set.size(), set.toString());
			covered += set.contains((String) result.column("y").getObject(i)) ? 1 : 0;
		}
		// The share of covered rows, e.g. 80 of 100 gives 0.8.
		return covered / (double) result.height();
	}

	@Test
	void conformalClassificationSets() throws Exception {
		// greedy at 30%: the 1 - 0.3 quantile of 1 - p(true) is 0.2, so each set holds the leaf's class (80% right)
		assertEquals(0.8, coverage(conformal(true, parameter("Set_Algorithm", "Greedy") + parameter("error_rate", "0.3")), 1), 1e-9);
		// adaptive at 10%: the quantile of the mass down to the true class is 1, so each set holds both classes
		assertEquals(1.0, coverage(conformal(true, parameter("Set_Algorithm", "Adaptive Sets") + parameter("error_rate", "0.1")), 2), 1e-9);
	}

	@Test
	void conformalRegressionIntervalsFromLimeUncertainty() throws Exception {
		// Each error rate gets its own process run with 50 samples.
		for (double alpha : new double[] { 0.05, 0.5 }) {
			Table result = conformal(false, parameter("problem_type", "regression") + parameter("error_rate", String.valueOf(alpha))
					+ parameter("sample_size", "50"));
			int covered = 0;
			for (int i = 0; i < result.height(); i++) {
				double y = result.column("y").getNumeric(i);
				covered += result.column("lower bound").getNumeric(i) <= y && y <= result.column("upper bound").getNumeric(i) ? 1 : 0;
			}
			// at least 1 - alpha of the held-out rows, and not all of them at the error rate 0.5
			double share = covered / (double) result.height();
			// A slack of 0.05 below 1 - alpha is allowed. The upper check applies only at 0.5,
			// where fewer than 80% of the rows may be covered.
			assertTrue(share >= 1 - alpha - 0.05 && (alpha < 0.5 || share < 0.8), alpha + ": " + share);
		}
	}

	@Test
	void conformalRegressionPassesTheCalibrationDataOn() throws Exception {
		Process process = new Process("<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ operator("interpretation:conformal_prediction", "Conformal", parameter("problem_type", "regression")
						+ parameter("sample_size", "10") + parameter("use_local_random_seed", "true"))
				+ connect(null, "input 1", "Conformal", "calibration") + connect(null, "input 2", "Conformal", "mod")
				+ connect("Conformal", "ori", null, "result 1") + "</process></operator></process>");
		IOContainer results = process.run(new IOContainer(new IOTable(rows(false, 0)), tree(false)));
		// The ori output holds as many rows as the 100 even calibration rows.
		assertEquals(100, ((IOTable) results.getElementAt(0)).getTable().height());
	}

	@Test
	void conformalOperatorAnnouncesTheModelItBuilds() throws Exception {
		Operator conformal = OperatorService.createOperator("interpretation:conformal_prediction");
		// With no inputs and default parameters, the announced model is the adaptive-set
		// classification model.
		conformal.transformMetaData();
		assertEquals(AdaptiveSetConformalClassificationModel.class, conformal.getOutputPorts().getPortByName("model").getMetaData().getObjectClass());
		conformal.setParameter("problem_type", "regression");
		// Switching problem_type to regression and transforming again changes the announced class.
		conformal.transformMetaData();
		assertEquals(LIMEConformalRegressionModel.class, conformal.getOutputPorts().getPortByName("model").getMetaData().getObjectClass());
	}
}
