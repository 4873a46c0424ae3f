/*
 * Tests the concurrency extension's decision tree learner in two ways: inside a process built from
 * XML with the CoreOperatorsTest helpers, and as an operator created by class and wired into a
 * process in code. The first test learns from eight labelled rows, then checks predictions and
 * decision paths for two new rows. The second trains a least-square tree of depth 2 on weighted
 * examples and reads its attribute weights and model from fixed output ports. The third checks
 * that learning fails on the numeric label without changing the criterion.
 */
package com.solrevex.extension.concurrency;

import static com.solrevex.extension.core.CoreOperatorsTest.connect;
import static com.solrevex.extension.core.CoreOperatorsTest.operator;
import static com.solrevex.extension.core.CoreOperatorsTest.parameter;
import static com.solrevex.extension.core.CoreOperatorsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.concurrency.operator.learner.tree.ParallelDecisionTreeLearner;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.AbstractLearner;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Ontology;

/** The concurrency extension's decision tree learner, from the start and as the interpretation parts create it. */
class ParallelDecisionTreeLearnerTest {

	/**
	 * Static so one temporary folder serves the whole class; the run helper writes the process and
	 * CSV files into it.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	@Test
	void treePredictsHeldOutRowsAndTheToolboxGivesTheirPaths() throws Exception {
		// Labels are no for x up to 4 and yes from 6, while color takes red and blue in both
		// classes, so only x separates them; the new rows 1.5 and 8.5 fall on either side of the
		// 5.0 threshold.
		List<String> lines = run(dir, operator("blending:set_role", "Role",
				"<list key=\"set_roles\">" + parameter("label", "label") + "</list>")
				+ operator("concurrency:parallel_decision_tree", "Tree", "")
				+ operator("core:apply_model", "Apply", "")
				+ operator("operator_toolbox:get_decision_tree_path", "Path", "")
				+ connect(null, "input 1", "Role", "example set input")
				+ connect("Role", "example set output", "Tree", "training set")
				+ connect("Tree", "model", "Apply", "model") + connect(null, "input 2", "Apply", "unlabelled data")
				+ connect("Apply", "model", "Path", "mod") + connect("Apply", "labelled data", "Path", "exa")
				+ connect("Path", "exa", null, "result 1"),
				"x,color,label\n1,red,no\n2,red,no\n3,blue,no\n4,blue,no\n6,red,yes\n7,blue,yes\n8,red,yes\n9,blue,yes\n",
				"x,color\n1.5,blue\n8.5,red\n");
		// Confidences print as 1 and 0 because each leaf holds one class; Path gives the condition
		// leading to each row's leaf.
		assertEquals(List.of("x,color,prediction(label),confidence(no),confidence(yes),Path", "1.5,blue,no,1,0,x <= 5.0",
				"8.5,red,yes,0,1,x > 5.0"), lines);
	}

	/** x decides the label of the examples of weight 1; y that of the heavier ones. */
	private static ExampleSet weighted() {
		// The columns are x, y, label v and weight w, in the order of the row arrays below.
		List<Attribute> attributes = List.of(AttributeFactory.createAttribute("x", Ontology.REAL),
				AttributeFactory.createAttribute("y", Ontology.REAL), AttributeFactory.createAttribute("v", Ontology.REAL),
				AttributeFactory.createAttribute("w", Ontology.REAL));
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (int i = 0; i < 8; i++) {
			// Even rows (0, 2, 4, 6) weigh 100 and are labelled 0 below i = 4 and 10 from it; odd
			// rows weigh 1 and are labelled 0 for i = 1, 5 and 10 for i = 3, 7.
			boolean heavy = i % 2 == 0;
			double label = heavy ? (i < 4 ? 0 : 10) : (i % 4 == 1 ? 0 : 10);
			// A heavy row puts its label in y and i % 3 in x, and a light row does the reverse:
			// row 6 is x = 0, y = 10, v = 10, w = 100, and row 1 is x = 0, y = 1, v = 0, w = 1.
			builder.addRow(new double[] { heavy ? i % 3 : label, heavy ? label : i % 3, label, heavy ? 100 : 1 });
		}
		ExampleSet set = builder.build();
		set.getAttributes().setLabel(attributes.get(2));
		set.getAttributes().setWeight(attributes.get(3));
		return set;
	}

	@Test
	void regressionTreeOnWeightedExamplesGivesItsWeightsAtTheThirdOutput() throws Exception {
		// as the interpretation's weight provider: created by class, least_square, weights read from output 2
		AbstractLearner learner = OperatorService.createOperator(ParallelDecisionTreeLearner.class);
		// least_square suits the numeric label v; with the default criterion learning fails, as
		// the last test checks.
		learner.setParameter("criterion", "least_square");
		learner.setParameter("maximal_depth", "2");
		Process process = new Process();
		process.getRootOperator().getSubprocess(0).addOperator(learner);
		// The weighted set enters at process input 1 and reaches the learner's first input port.
		process.getRootOperator().getProcessInput(1).connectTo(learner.getInputPorts().getPortByIndex(0));
		// Output port 2 goes to result 1 and port 0 to result 2, so results[0] is read as the
		// weights and results[1] as the tree.
		learner.getOutputPorts().getPortByIndex(2).connectTo(process.getRootOperator().getProcessResult(1));
		learner.getOutputPorts().getPortByIndex(0).connectTo(process.getRootOperator().getProcessResult(2));
		IOObject[] results = process.run(new IOContainer(new IOObject[] { weighted() })).getIOObjects();

		AttributeWeights weights = (AttributeWeights) results[0];
		// The heavy rows dominate the weighted squared error and their label lies in y, so y must
		// earn weight and x none.
		assertTrue(weights.getWeight("y") > 0, weights.toString());
		assertEquals(0, weights.getWeight("x"), 1e-12);
		TreeModel tree = (TreeModel) results[1];
		// The condition of the root's first child names the attribute of the root split.
		assertEquals("y", tree.getRoot().childIterator().next().getCondition().getAttributeName());
		ExampleSet applied = tree.apply(weighted());
		// Row 6 is heavy with y = 10, so its predicted label must be 10.
		assertEquals(10, applied.getExample(6).getValue(applied.getAttributes().getPredictedLabel()), 1e-9);
	}

	@Test
	void criterionMustSuitTheLabel() throws Exception {
		AbstractLearner learner = OperatorService.createOperator(ParallelDecisionTreeLearner.class);
		UserError error = assertThrows(UserError.class, () -> learner.learn(weighted()));
		assertEquals("tree.criterion_not_for_label", error.getErrorIdentifier());
	}
}
