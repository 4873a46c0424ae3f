/*
 * Checks two toolbox operators end to end, building their inputs with the static helpers of
 * OperatorToolboxTest. The first test hand-builds a two-tree forest of stumps and checks that the
 * encoder replaces the inputs with one score column per tree. It also checks that the returned
 * model encodes new rows the same way. The second test wires LocalStump into the inner process of
 * the local interpretation chain and checks the per-example attributes, paths and collections the
 * chain delivers.
 */
package com.solrevex.extension.operator;

import static com.solrevex.extension.operator.OperatorToolboxTest.column;
import static com.solrevex.extension.operator.OperatorToolboxTest.data;
import static com.solrevex.extension.operator.OperatorToolboxTest.operator;
import static com.solrevex.extension.operator.OperatorToolboxTest.ports;
import static com.solrevex.extension.operator.OperatorToolboxTest.run;
import static com.solrevex.extension.operator.OperatorToolboxTest.split;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.operator.models.RFEncodingModel;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.learner.tree.ConfigurableRandomForestModel;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/** The toolbox's random forest encoder and its local interpretation chain, run in processes. */
class ForestEncodingAndLocalInterpretationTest {

	/**
	 * Runs once for the class, before any test creates an operator or a process.
	 */
	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A two-leaf tree splitting the attribute at 5; the leaves hold the given class counts (no, yes). */
	static TreeModel stump(ExampleSet set, String attribute, int lowNo, int lowYes, int highNo, int highYes) {
		Tree root = new Tree(set);
		Tree low = new Tree(set);
		// The leaf class is the majority of the two counts, and a tie goes to "no"; the counts are
		// set separately and match the yes shares expected in the first test.
		low.setLeaf(lowNo >= lowYes ? "no" : "yes");
		low.addCount("no", lowNo);
		low.addCount("yes", lowYes);
		Tree high = new Tree(set);
		high.setLeaf(highNo >= highYes ? "no" : "yes");
		high.addCount("no", highNo);
		high.addCount("yes", highYes);
		// The low child is added first, so a value of exactly 5 goes low; for example, stump(set,
		// "x", 3, 1, 0, 4) sends x = 1 to the leaf holding 3 no and 1 yes.
		root.addChild(low, split(attribute, false, 5));
		root.addChild(high, split(attribute, true, 5));
		return new TreeModel(set, root);
	}

	static ExampleSet labelled(Object[]... rows) {
		// Builds real x and y columns and a binominal label, then gives the label column its label
		// role so that it is treated as the target.
		ExampleSet set = data("x,y,label:b", rows);
		set.getAttributes().setLabel(set.getAttributes().get("label"));
		return set;
	}

	@Test
	void forestEncodingGivesOneScorePerTreeAndItsModelEncodesNewData() throws Exception {
		// Expected scores are the yes share of the leaf each row reaches: the x tree gives 1/4 =
		// 0.25 for x = 1 and 2, and 4/4 = 1 for x = 8; the y tree gives 2/5 = 0.4 for y = 1 and 2,
		// and 1/1 = 1 for y = 9.
		ExampleSet set = labelled(new Object[] { 1, 1, "no" }, new Object[] { 8, 2, "yes" }, new Object[] { 2, 9, "yes" });
		ConfigurableRandomForestModel forest = new ConfigurableRandomForestModel(set,
				List.of(stump(set, "x", 3, 1, 0, 4), stump(set, "y", 3, 2, 0, 1)));
		// Outputs come back in the order of the requested ports: the encoded set, the forest
		// passed through, and the encoding model.
		List<IOObject> out = run(operator("rf_encoder"), ports("exa", "mod", "pre"), set, forest);
		ExampleSet encoded = (ExampleSet) out.get(0);
		assertEquals(List.of("0.25", "1", "0.25"), column(encoded, "score_0"));
		assertEquals(List.of("0.4", "0.4", "1"), column(encoded, "score_1"));
		assertEquals(2, encoded.getAttributes().size()); // x and y removed, the label stays
		assertEquals("label", encoded.getAttributes().getLabel().getName());
		assertEquals(forest, out.get(1));

		// These new rows have no label: (3,7) reaches the low x leaf and the high y leaf, giving
		// 0.25 and 1, while (7,3) gives 1 and 0.4.
		ExampleSet fresh = data("x,y", new Object[] { 3, 7 }, new Object[] { 7, 3 });
		ExampleSet again = ((RFEncodingModel) out.get(2)).apply(fresh);
		assertEquals(List.of("0.25", "1"), column(again, "score_0"));
		assertEquals(List.of("1", "0.4"), column(again, "score_1"));
		assertNull(again.getAttributes().get("x"));

		// With remove_original_attributes set to false, the score columns follow x and y, whose
		// values stay as given.
		out = run(operator("rf_encoder", "remove_original_attributes", "false"), ports("exa"), set, forest);
		ExampleSet kept = (ExampleSet) out.get(0);
		assertEquals(List.of("x", "y", "score_0", "score_1"), regularNames(kept));
		assertEquals(List.of("1", "8", "2"), column(kept, "x"));
	}

	static List<String> regularNames(ExampleSet set) {
		// Collects attribute names in iteration order; as the caller's expected list shows, the
		// label is not among them.
		List<String> names = new ArrayList<>();
		set.getAttributes().forEach(a -> names.add(a.getName()));
		return names;
	}

	/**
	 * Test-only weighted learner for the subprocess: weights are the weighted correlations of the attributes with the
	 * label, the model a stump on the best attribute at its weighted mean, the performance the number of examples seen.
	 */
	public static class LocalStump extends Operator {

		/**
		 * The ports are created in field initialisers, so the names exa, mod, wei and per exist as
		 * soon as the operator is built and can be wired by name before doWork runs.
		 */
		private final InputPort in = getInputPorts().createPort("exa", ExampleSet.class);
		private final OutputPort model = getOutputPorts().createPort("mod");
		private final OutputPort weightsOut = getOutputPorts().createPort("wei");
		private final OutputPort performance = getOutputPorts().createPort("per");

		public LocalStump(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			ExampleSet set = in.getData(ExampleSet.class);
			Attribute label = set.getAttributes().getLabel();
			Attribute weight = set.getAttributes().getWeight();
			AttributeWeights weights = new AttributeWeights(set);
			String best = null;
			double bestMean = 0;
			for (Attribute a : set.getAttributes()) {
				// For each attribute there are two passes: the first sums the weights sw and the
				// weighted values sa and sl to get the means sa/sw and sl/sw, and the second
				// accumulates the weighted covariance and both variances around those means.
				double sw = 0, sa = 0, sl = 0, cov = 0, va = 0, vl = 0;
				for (Example e : set) {
					sw += e.getValue(weight);
					sa += e.getValue(weight) * e.getValue(a);
					sl += e.getValue(weight) * e.getValue(label);
				}
				for (Example e : set) {
					double da = e.getValue(a) - sa / sw, dl = e.getValue(label) - sl / sw;
					cov += e.getValue(weight) * da * dl;
					va += e.getValue(weight) * da * da;
					vl += e.getValue(weight) * dl * dl;
				}
				// cov / sqrt(va * vl) is a weighted Pearson correlation between the attribute and
				// the label's index value, which lies in [-1, 1].
				weights.setWeight(a.getName(), cov / Math.sqrt(va * vl));
				// Keeps the attribute with the largest absolute correlation, the earlier one
				// winning a tie, and records its weighted mean as the split point.
				if (best == null || Math.abs(weights.getWeight(a.getName())) > Math.abs(weights.getWeight(best))) {
					best = a.getName();
					bestMean = sa / sw;
				}
			}
			Tree root = new Tree(set);
			// A positive correlation means higher values go with label index 1, so the greater
			// side gets index 1 and the lower side 0; a negative correlation swaps the two.
			boolean rising = weights.getWeight(best) > 0;
			for (boolean greater : new boolean[] { false, true }) {
				Tree leaf = new Tree(set);
				leaf.setLeaf(label.getMapping().mapIndex(greater == rising ? 1 : 0));
				root.addChild(leaf, split(best, greater, bestMean));
			}
			model.deliver(new TreeModel(set, root));
			weightsOut.deliver(weights);
			PerformanceVector vector = new PerformanceVector();
			// The only criterion is the number of examples the subprocess received.
			vector.addCriterion(new EstimatedPerformance("examples", set.size(), 1, false));
			performance.deliver(vector);
		}
	}

	@Test
	void localInterpretationRunsTheSubprocessPerExample() throws Exception {
		// the global model decides by x alone
		ExampleSet set = labelled(new Object[] { 0, 0, "no" }, new Object[] { 4, 10, "no" }, new Object[] { 6, 0, "yes" },
				new Object[] { 10, 10, "yes" });
		// The low leaf holds one no and the high leaf one yes, so x = 0 and 4 are predicted no and
		// x = 6 and 10 yes.
		TreeModel global = stump(set, "x", 1, 0, 0, 1);
		// The performance check below expects each local set to hold more than zero but fewer than
		// sample_size = 200 examples.
		OperatorChain chain = (OperatorChain) operator("local_interpretation_with_subprocess", "sample_size", "200",
				"number_of_attributes", "2", "weight_threshold", "0.5", "use_local_random_seed", "true");
		// The subprocess offers a "training set" source and sinks for a model, weights and
		// performance; LocalStump feeds each sink from one of its ports.
		ExecutionUnit inner = chain.getSubprocess(0);
		Operator learner = OperatorService.createOperator(new OperatorDescription("test:local_stump", LocalStump.class));
		inner.addOperator(learner);
		inner.getInnerSources().getPortByName("training set").connectTo(learner.getInputPorts().getPortByName("exa"));
		learner.getOutputPorts().getPortByName("mod").connectTo(inner.getInnerSinks().getPortByName("Prediction Model"));
		learner.getOutputPorts().getPortByName("wei").connectTo(inner.getInnerSinks().getPortByName("Weight Vector"));
		learner.getOutputPorts().getPortByName("per").connectTo(inner.getInnerSinks().getPortByName("Performance Vector"));

		// The outputs are the scored set, the global model passed through, one weight vector per
		// example and one local model per example.
		List<IOObject> out = run(chain, ports("exa", "mod", "wei", "loc"), set, global);
		ExampleSet result = (ExampleSet) out.get(0);
		// Every example ranks x ahead of y, and number_of_attributes 2 gives the two columns.
		assertEquals(List.of("x", "x", "x", "x"), column(result, "Important Attribute 0"));
		assertEquals(List.of("y", "y", "y", "y"), column(result, "Important Attribute 1"));
		for (int i = 0; i < 4; i++) {
			double performance = result.getExample(i).getValue(result.getAttributes().get("Performance"));
			assertTrue(performance > 0 && performance < 200, "examples near example " + i + ": " + performance);
		}
		// each local stump splits on x and sends its example to the side the global model does
		List<String> paths = column(result, "Decision Tree Path");
		// Rows 0 and 1 (x = 0 and 4) must take the low branch and rows 2 and 3 (x = 6 and 10) the
		// high one; the threshold is the weighted mean each local stump computed, so only its
		// digits are matched.
		for (int i = 0; i < 4; i++) {
			assertTrue(paths.get(i).matches(i < 2 ? "x <= [0-9.]+" : "x > [0-9.]+"), paths.get(i));
		}
		assertEquals(global, out.get(1));
		assertEquals(4, ((IOObjectCollection<?>) out.get(2)).size());
		IOObjectCollection<?> locals = (IOObjectCollection<?>) out.get(3);
		assertEquals(4, locals.size());
		assertInstanceOf(com.solrevex.operator.learner.PredictionModel.class, locals.getObjects().get(0));
	}
}
