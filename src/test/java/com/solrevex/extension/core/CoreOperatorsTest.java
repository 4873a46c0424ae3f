/*
 * Runs small processes through the launcher as command-line runs do. A body of operator and
 * connect XML is wrapped in a root process and written to the temporary folder along with the CSV
 * inputs; after the run, the printed output comes back as lines. The public builders and run are
 * reused from other packages, and learnAndApply assembles the usual chain of select, set role,
 * learn and apply. The tests compare predictions, cluster assignments, a pivoted table and forest
 * encodings with what the hand-made data implies.
 */
package com.solrevex.extension.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;

/** The core entry's model applier and random forest, in processes run as the start runs them on hand-made CSVs. */
public class CoreOperatorsTest {

	/** Two groups: x, y near 1 and near 10; y2 = 2x + 1. */
	static final String GROUPS = "x,y,y2,kind\n1.0,1.2,3.0,low\n1.3,0.9,3.6,low\n0.8,1.1,2.6,low\n1.1,1.4,3.2,low\n"
			+ "10.0,10.2,21.0,high\n10.3,9.9,21.6,high\n9.8,10.1,20.6,high\n10.1,10.4,21.2,high\n";

	/**
	 * One row near each group: 1.05,1.1 lies by the low rows and 9.7,10.3 by the high ones.
	 */
	static final String NEW_ROWS = "x,y\n1.05,1.1\n9.7,10.3\n";

	/**
	 * Static so one temporary folder holds every file this class's runs write.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** Runs the process body (operators and connections) on the CSV inputs (files in dir); returns the printed lines. */
	public static List<String> run(Path dir, String body, String... csvs) throws Exception {
		// System.nanoTime in the name gives repeated runs in the same folder distinct files; the
		// body goes inside the root operator's single subprocess.
		File process = Files.writeString(dir.resolve("process" + System.nanoTime() + ".xml"),
				"<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>" + body
						+ "</process></operator></process>").toFile();
		List<File> inputs = new ArrayList<>();
		// The list keeps the order of csvs, which the bodies here rely on when they read input 1
		// and input 2.
		for (String csv : csvs) {
			inputs.add(Files.writeString(dir.resolve("input" + System.nanoTime() + ".csv"), csv).toFile());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An autoflushing UTF-8 PrintStream collects everything the run prints, and the text is
		// then split into lines.
		int exit = Launcher.run(process, inputs, new PrintStream(out, true, StandardCharsets.UTF_8));
		List<String> lines = out.toString(StandardCharsets.UTF_8).lines().toList();
		// A nonzero exit fails the test with the printed lines as the message.
		assertEquals(0, exit, lines.toString());
		return lines;
	}

	/**
	 * parameters goes in as raw markup, which is how parameter and list elements are nested; key
	 * and name are placed inside double-quoted attributes as given.
	 */
	public static String operator(String key, String name, String parameters) {
		return "<operator class=\"" + key + "\" name=\"" + name + "\">" + parameters + "</operator>";
	}

	public static String parameter(String key, String value) {
		return "<parameter key=\"" + key + "\" value=\"" + value + "\"/>";
	}

	public static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		// A null operator stands for the enclosing process, so from_op or to_op is left out;
		// connect(null, "input 1", "Select", "example set input") reads from process input 1.
		return "<connect " + (fromOp == null ? "" : "from_op=\"" + fromOp + "\" ") + "from_port=\"" + fromPort + "\" "
				+ (toOp == null ? "" : "to_op=\"" + toOp + "\" ") + "to_port=\"" + toPort + "\"/>";
	}

	/** Keeps x, y and the label column, gives it the label role, learns and applies the model to input 2. */
	static String learnAndApply(String learner, String label, String parameters) {
		// The |-separated subset keeps x, y and the label, dropping the other GROUPS columns, so
		// the learner sees two features.
		return operator("blending:select_attributes", "Select",
				parameter("attribute_filter_type", "subset") + parameter("attributes", "x|y|" + label))
				+ operator("blending:set_role", "Role",
						"<list key=\"set_roles\">" + parameter(label, "label") + "</list>")
				+ operator(learner, "Learn", parameters) + operator("core:apply_model", "Apply", "")
				+ connect(null, "input 1", "Select", "example set input")
				+ connect("Select", "example set output", "Role", "example set input")
				+ connect("Role", "example set output", "Learn", "training set")
				+ connect("Learn", "model", "Apply", "model") + connect(null, "input 2", "Apply", "unlabelled data")
				+ connect("Apply", "labelled data", null, "result 1");
	}

	@Test
	void smileModelsAppliedToNewRowsPredictWhatTheirTrainingImplies() throws Exception {
		// The local random seed makes the forest, and so its predictions, repeat from run to run.
		List<String> forest = run(dir, learnAndApply("smile:random_forest", "kind", parameter("number_of_trees", "10")
				+ parameter("minimal_leaf_size", "1") + parameter("use_local_random_seed", "true")), GROUPS, NEW_ROWS);
		assertEquals("x,y,prediction(kind),confidence(low),confidence(high)", forest.get(0));
		// Column 2 of a data row is the prediction: the first new row must be low, the second
		// high.
		assertEquals(List.of("low", "high"), List.of(forest.get(1).split(",")[2], forest.get(2).split(",")[2]));

		List<String> lasso = run(dir, learnAndApply("smile:lasso", "y2", parameter("lambda_(regularization)", "0.001")),
				GROUPS, NEW_ROWS);
		// In GROUPS y2 = 2x + 1, so x = 1.05 implies 3.1 and x = 9.7 implies 20.4; the 0.05
		// tolerance leaves room for the small lambda.
		assertEquals(3.1, Double.parseDouble(lasso.get(1).split(",")[2]), 0.05);
		assertEquals(20.4, Double.parseDouble(lasso.get(2).split(",")[2]), 0.05);

		// Result 1 is the clustered training set and result 2 the applied new rows, printed one
		// after the other with a header each.
		List<String> clusters = run(dir, operator("blending:select_attributes", "Select",
				parameter("attribute_filter_type", "subset") + parameter("attributes", "x|y"))
				+ operator("smile:gaussian_mixture_clustering", "Mix", parameter("use_bic_optimization", "false")
						+ parameter("number_of_components", "2") + parameter("use_local_random_seed", "true"))
				+ operator("core:apply_model", "Apply", "") + connect(null, "input 1", "Select", "example set input")
				+ connect("Select", "example set output", "Mix", "exa") + connect("Mix", "mod", "Apply", "model")
				+ connect(null, "input 2", "Apply", "unlabelled data") + connect("Mix", "exa", null, "result 1")
				+ connect("Apply", "labelled data", null, "result 2"), GROUPS, NEW_ROWS);
		// training rows 1 and 5 (the low and the high group), then the two new rows
		String low = clusters.get(1).split(",")[2];
		String high = clusters.get(5).split(",")[2];
		assertEquals(List.of(low, high), List.of(clusters.get(10).split(",")[2], clusters.get(11).split(",")[2]));
	}

	@Test
	void pivotModelAppliedToNewDataGivesThePivotedTable() throws Exception {
		// Groups by store, makes one sum(sales) column per month, and hands the layout to the
		// applier as a preprocessing model.
		List<String> lines = run(dir, operator("blending:pivot", "Pivot", parameter("group_by_attributes", "store")
				+ parameter("column_grouping_attribute", "month")
				+ "<list key=\"aggregation_attributes\">" + parameter("sales", "sum") + "</list>")
				+ operator("core:apply_model", "Apply", "") + connect(null, "input 1", "Pivot", "example set input")
				+ connect("Pivot", "preprocessing model", "Apply", "model")
				+ connect(null, "input 2", "Apply", "unlabelled data")
				+ connect("Apply", "labelled data", null, "result 1"),
				"store,month,sales\nA,jan,1\nA,feb,2\nB,jan,3\nA,jan,4\n",
				"store,month,sales\nC,jan,7\nC,mar,8\nD,feb,5\nC,jan,1\n");
		// The columns come from the training months, feb and jan, so the new mar row adds no
		// column: C sums its jan rows 7 + 1 = 8, D has 5 in feb, and cells without rows print as
		// ?.
		assertEquals(List.of("store,sum(sales)_feb,sum(sales)_jan", "C,?,8", "D,5,?"), lines);
	}

	@Test
	void forestEncoderEncodesRowsWithAForestTrainedInTheSameProcess() throws Exception {
		// The labels split between x = 4 and x = 6, and each of the three seeded trees must score
		// 0 for 1.5 and 1 for 8.5.
		List<String> lines = run(dir, operator("blending:set_role", "Role",
				"<list key=\"set_roles\">" + parameter("label", "label") + "</list>")
				+ operator("core:random_forest", "Forest", parameter("number_of_trees", "3")
						+ parameter("minimal_leaf_size", "1") + parameter("use_local_random_seed", "true"))
				+ operator("operator_toolbox:rf_encoder", "Encode", "")
				+ connect(null, "input 1", "Role", "example set input")
				+ connect("Role", "example set output", "Forest", "training set")
				+ connect("Forest", "model", "Encode", "mod") + connect(null, "input 2", "Encode", "exa")
				+ connect("Encode", "exa", null, "result 1"),
				"x,label\n1,no\n2,no\n3,no\n4,no\n6,yes\n7,yes\n8,yes\n9,yes\n", "x\n1.5\n8.5\n");
		// one score per tree: each tree's confidence of the positive class yes
		assertEquals(List.of("score_0,score_1,score_2", "0,0,0", "1,1,1"), lines);
	}
}
