/*
 * Builds small decision trees by hand, applies them through AdvancedDecisionTreeModel to a
 * four-row table, and checks the predicted values, confidences and deviations for nominal, real
 * and date-time labels. Every test uses the shape made by tree and changes only the node
 * distributions. The rows in X and C are chosen so each one takes a different path. roundTrip
 * passes a tree through Jackson using fields only, so the same checks also cover a deserialized
 * tree.
 */
package com.solrevex.extension.modeling.predictive.trees.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.Belt;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.tools.Tools;

/** A tree built here predicts a table as its edges say, also after a JSON round trip. */
class AdvancedDecisionTreeModelTest {

	/**
	 * Row i has x = X[i] and c = C[i]: x 1 with c "a", x 3 with c "b", x 7, and x 20, which lies
	 * beyond every edge.
	 */
	private static final String[] X = { "1", "3", "7", "20" };
	private static final String[] C = { "a", "b", "a", "a" };

	/**
	 * Any labelType other than "nominal" or "real" falls through to a date-time label of epoch
	 * seconds 0 to 3.
	 */
	private static Table training(String labelType) {
		var builder = Builders.newTableBuilder(4).addReal("x", i -> Double.parseDouble(X[i])).addNominal("c", i -> C[i]);
		if (labelType.equals("nominal")) {
			builder.addNominal("y", i -> i % 2 == 0 ? "yes" : "no");
		} else if (labelType.equals("real")) {
			builder.addReal("y", i -> i);
		} else {
			builder.addDateTime("y", i -> Instant.ofEpochSecond(i));
		}
		return builder.addMetaData("y", ColumnRole.LABEL).build(Belt.defaultContext());
	}

	/**
	 * Two outcomes whose scores add up to one, e.g. 0.4 for "no" leaves 0.6 for "yes".
	 */
	private static ValueDistribution discrete(TreeValue.Type type, Object first, double firstScore, Object second) {
		return new ValueDistribution(ValueDistribution.Type.DISCRETE,
				new TreeValue[] { new TreeValue(firstScore, type, first), new TreeValue(1 - firstScore, type, second) });
	}

	private static DecisionTree leaf(ValueDistribution distribution) {
		return new DecisionTree(-1, 1, distribution, Collections.emptyList());
	}

	private static DecisionTreeEdge range(double low, double high, DecisionTree child) {
		return new DecisionTreeEdge(null, new EdgeValueRange<>(true, false, low, high, false), List.of(), List.of(), child);
	}

	private static DecisionTreeEdge values(DecisionTree child, TreeValue... values) {
		return new DecisionTreeEdge(Arrays.asList(values), null, List.of(), List.of(), child);
	}

	/**
	 * x in [-inf, 5): split on c ("a" or the other edge); x in [5, 10): a leaf; x = 20 matches no edge and stops at
	 * the root.
	 */
	private static DecisionTree tree(ValueDistribution root, ValueDistribution a, ValueDistribution other, ValueDistribution mid) {
		// The node under the low x range splits on c; the row with c "b" takes the OTHER edge, as
		// its expected "no" at 0.8 shows.
		DecisionTree byC = new DecisionTree(1, 2, root,
				List.of(values(leaf(a), new TreeValue(1, TreeValue.Type.STRING, "a")),
						values(leaf(other), new TreeValue(1, TreeValue.Type.OTHER, "other"))));
		return new DecisionTree(0, 4, root,
				List.of(range(Double.NEGATIVE_INFINITY, 5, byC), range(5, 10, leaf(mid))));
	}

	private static Table apply(DecisionTree tree, Table training) throws Exception {
		return new AdvancedDecisionTreeModel(tree, training).apply(new IOTable(training), null).getTable();
	}

	/**
	 * Every accessor's visibility is switched off and then fields of any visibility switched on,
	 * so the JSON holds exactly the fields; JavaTimeModule lets Instant values in date-time
	 * distributions through.
	 */
	private static DecisionTree roundTrip(DecisionTree tree) throws Exception {
		ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY).registerModule(new JavaTimeModule());
		return mapper.readValue(mapper.writeValueAsString(tree), DecisionTree.class);
	}

	@Test
	void nominalLabelWithConfidencesBeforeAndAfterJson() throws Exception {
		TreeValue.Type s = TreeValue.Type.STRING;
		DecisionTree tree = tree(discrete(s, "no", 0.4, "yes"), discrete(s, "yes", 0.9, "no"), discrete(s, "no", 0.8, "yes"),
				discrete(s, "yes", 0.7, "no"));
		// The built tree and its JSON copy go through identical checks.
		for (DecisionTree t : List.of(tree, roundTrip(tree))) {
			Table result = apply(t, training("nominal"));
			// rows: x=1,c=a -> a edge; x=3,c=b -> other edge; x=7 -> [5,10); x=20 -> stops at the root
			List<Object> predictions = Arrays.asList(result.column("prediction(y)").getObject(0),
					result.column("prediction(y)").getObject(1), result.column("prediction(y)").getObject(2),
					result.column("prediction(y)").getObject(3));
			// Worked through: x 1 with c "a" gives "yes" at 0.9; x 3 with c "b" gives "no" at 0.8;
			// x 7 gives "yes" at 0.7; x 20 stays at the root, whose 0.4 for "no" leaves 0.6 for
			// "yes".
			assertEquals(List.of("yes", "no", "yes", "yes"), predictions);
			assertEquals(0.9, result.column("confidence(yes)").getNumeric(0), 1e-9);
			assertEquals(0.8, result.column("confidence(no)").getNumeric(1), 1e-9);
			assertEquals(0.6, result.column("confidence(yes)").getNumeric(3), 1e-9);
			assertEquals(ColumnRole.PREDICTION, result.getFirstMetaData("prediction(y)", ColumnRole.class));
		}
	}

	@Test
	void continuousLeavesGiveMeanAndDeviation() throws Exception {
		// Each deviation is a tenth of its mean, so one expected array serves both columns; the
		// leaves give 1, 2 and 3, and the root gives 50 for the unmatched row.
		DecisionTree tree = roundTrip(tree(continuous(50, 5), continuous(1, 0.1), continuous(2, 0.2), continuous(3, 0.3)));
		Table result = apply(tree, training("real"));
		double[] expected = { 1, 2, 3, 50 };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], result.column("prediction(y)").getNumeric(i), 1e-9);
			assertEquals(expected[i] / 10, result.column("Std Deviation(prediction)").getNumeric(i), 1e-9);
		}
		assertEquals(ColumnRole.SCORE, result.getFirstMetaData("Std Deviation(prediction)", ColumnRole.class));
		// the model's text shows the bare mean and deviation of each node
		assertEquals(String.join(Tools.getLineSeparator(), "", "avg:  50.0", "std dev:  5.0"), leaf(continuous(50, 5)).toString());
	}

	/**
	 * The mean comes first and the deviation second, both as real values with score 1.
	 */
	private static ValueDistribution continuous(double mean, double deviation) {
		return new ValueDistribution(ValueDistribution.Type.CONTINUOUS,
				new TreeValue[] { new TreeValue(1, TreeValue.Type.REAL, mean), new TreeValue(1, TreeValue.Type.REAL, deviation) });
	}

	@Test
	void dateTimeLabelAfterJson() throws Exception {
		TreeValue.Type d = TreeValue.Type.DATETIME;
		Instant early = Instant.ofEpochSecond(0);
		Instant late = Instant.ofEpochSecond(86400);
		// Traced by row: the "a" leaf gives late, the other leaf early, the middle leaf late, and
		// the root early at 0.6.
		DecisionTree tree = roundTrip(tree(discrete(d, early, 0.6, late), discrete(d, late, 0.9, early),
				discrete(d, early, 0.9, late), discrete(d, late, 0.9, early)));
		Table result = apply(tree, training("datetime"));
		assertEquals(List.of(late, early, late, early), Arrays.asList(result.column("prediction(y)").getObject(0),
				result.column("prediction(y)").getObject(1), result.column("prediction(y)").getObject(2),
				result.column("prediction(y)").getObject(3)));
	}
}
