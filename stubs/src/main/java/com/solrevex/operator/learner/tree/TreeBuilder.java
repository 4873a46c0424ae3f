// Stand-in for the SolreVex Studio core: grows a decision tree by recursive best splits under a criterion; the tree learners share it.
package com.solrevex.operator.learner.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCapability;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;

public class TreeBuilder {

	public static final String PARAMETER_CRITERION = "criterion";
	public static final String PARAMETER_MAXIMAL_DEPTH = "maximal_depth";
	public static final String PARAMETER_MINIMAL_LEAF_SIZE = "minimal_leaf_size";
	public static final String PARAMETER_MINIMAL_GAIN = "minimal_gain";

	public static final String[] CRITERIA = { "gain_ratio", "information_gain", "gini_index", "accuracy",
			"least_square" };
	private static final int GAIN_RATIO = 0, GINI_INDEX = 2, ACCURACY = 3, LEAST_SQUARE = 4;

	private final int criterion;
	private final int maximalDepth;
	private final int minimalLeafSize;
	private final double minimalGain;
	private final Random random;
	private final int attributesPerNode;
	private final Map<String, Double> benefits = new LinkedHashMap<>();

	private ExampleSet exampleSet;
	private Attribute[] attributes;
	private double[][] values;
	private double[] labels;
	private double[] weights;
	private int classes;
	private double totalWeight;

	/**
	 * A builder with the operator's tree parameters; with a random generator each node tries that many randomly chosen
	 * attributes, else all.
	 */
	public TreeBuilder(Operator operator, Random random, int attributesPerNode) throws UndefinedParameterError {
		this.criterion = operator.getParameterAsInt(PARAMETER_CRITERION);
		this.maximalDepth = operator.getParameterAsInt(PARAMETER_MAXIMAL_DEPTH);
		this.minimalLeafSize = operator.getParameterAsInt(PARAMETER_MINIMAL_LEAF_SIZE);
		this.minimalGain = operator.getParameterAsDouble(PARAMETER_MINIMAL_GAIN);
		this.random = random;
		this.attributesPerNode = attributesPerNode;
	}

	public static List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeCategory(PARAMETER_CRITERION,
				"The criterion of the splits (least_square for a numerical label).", CRITERIA, GAIN_RATIO, false));
		types.add(new ParameterTypeInt(PARAMETER_MAXIMAL_DEPTH, "The maximal depth of the tree.", 1, Integer.MAX_VALUE,
				10, false));
		types.add(new ParameterTypeInt(PARAMETER_MINIMAL_LEAF_SIZE, "The minimal number of examples in a leaf.", 1,
				Integer.MAX_VALUE, 2, false));
		types.add(new ParameterTypeDouble(PARAMETER_MINIMAL_GAIN, "The minimal gain of a split.", 0,
				Double.POSITIVE_INFINITY, 0.01, false));
		return types;
	}

	/** Nominal and numerical attributes and labels, and weighted examples. */
	public static boolean supportsCapability(OperatorCapability capability) {
		switch (capability) {
			case NUMERICAL_ATTRIBUTES:
			case BINOMINAL_ATTRIBUTES:
			case POLYNOMINAL_ATTRIBUTES:
			case BINOMINAL_LABEL:
			case POLYNOMINAL_LABEL:
			case NUMERICAL_LABEL:
			case WEIGHTED_EXAMPLES:
				return true;
			default:
				return false;
		}
	}

	/** Grows the tree of the example set's label (least_square for a numerical label, the other criteria else). */
	public Tree grow(ExampleSet exampleSet, Operator operator) throws UserError {
		Attribute label = exampleSet.getAttributes().getLabel();
		if (label.isNominal() == (criterion == LEAST_SQUARE)) {
			throw new UserError(operator, "tree.criterion_not_for_label", CRITERIA[criterion], label.getName());
		}
		this.exampleSet = exampleSet;
		attributes = new Attribute[exampleSet.getAttributes().size()];
		int a = 0;
		for (Attribute attribute : exampleSet.getAttributes()) {
			attributes[a++] = attribute;
		}
		int n = exampleSet.size();
		values = new double[attributes.length][n];
		labels = new double[n];
		weights = new double[n];
		Attribute weight = exampleSet.getAttributes().getWeight();
		totalWeight = 0;
		for (int row = 0; row < n; row++) {
			Example example = exampleSet.getExample(row);
			for (a = 0; a < attributes.length; a++) {
				values[a][row] = example.getValue(attributes[a]);
			}
			labels[row] = example.getValue(label);
			weights[row] = weight == null ? 1 : example.getValue(weight);
			totalWeight += weights[row];
		}
		classes = label.isNominal() ? label.getMapping().size() : 0;
		int[] rows = new int[n];
		Arrays.setAll(rows, i -> i);
		return grow(rows, 1);
	}

	/** The summed weighted gain of each attribute's splits (0 for attributes not split on). */
	public AttributeWeights getWeights(ExampleSet exampleSet) {
		AttributeWeights result = new AttributeWeights(exampleSet);
		for (Attribute attribute : exampleSet.getAttributes()) {
			result.setWeight(attribute.getName(), benefits.getOrDefault(attribute.getName(), 0d));
		}
		return result;
	}

	private Tree grow(int[] rows, int depth) {
		Tree node = new Tree(exampleSet);
		double[] statistics = statistics(rows);
		double impurity = impurity(statistics);
		double bestGain = minimalGain;
		int bestAttribute = -1;
		double bestThreshold = 0;
		if (depth < maximalDepth && rows.length >= 2 * minimalLeafSize && impurity > 0) {
			for (int a : candidates()) {
				double[] gainAndThreshold = attributes[a].isNominal() ? new double[] { nominalGain(a, rows, impurity), 0 }
						: numericalGain(a, rows, impurity);
				if (gainAndThreshold[0] > bestGain) {
					bestGain = gainAndThreshold[0];
					bestAttribute = a;
					bestThreshold = gainAndThreshold[1];
				}
			}
		}
		if (bestAttribute < 0) {
			makeLeaf(node, rows, statistics);
			return node;
		}
		Attribute attribute = attributes[bestAttribute];
		benefits.merge(attribute.getName(), bestGain * weight(statistics) / totalWeight, Double::sum);
		for (Map.Entry<String, int[]> part : partition(bestAttribute, rows, bestThreshold).entrySet()) {
			SplitCondition condition = attribute.isNominal() ? new NominalSplitCondition(attribute.getName(), part.getKey())
					: new NumericalSplitCondition(attribute.getName(), part.getKey().equals(">"), bestThreshold);
			node.addChild(grow(part.getValue(), depth + 1), condition);
		}
		return node;
	}

	private void makeLeaf(Tree node, int[] rows, double[] statistics) {
		if (classes == 0) {
			node.setNumericalLeaf(statistics[1] / statistics[0]);
			return;
		}
		int best = 0;
		for (int c = 1; c < classes; c++) {
			best = statistics[c] > statistics[best] ? c : best;
		}
		Attribute label = exampleSet.getAttributes().getLabel();
		node.setLeaf(label.getMapping().mapIndex(best));
		for (int row : rows) {
			node.addCount(label.getMapping().mapIndex((int) labels[row]), 1);
		}
	}

	private List<Integer> candidates() {
		List<Integer> all = new ArrayList<>();
		for (int a = 0; a < attributes.length; a++) {
			all.add(a);
		}
		if (random == null || attributesPerNode >= all.size()) {
			return all;
		}
		Collections.shuffle(all, random);
		return all.subList(0, attributesPerNode);
	}

	/** The rows of each branch: per nominal value, or "<=" and ">" around the threshold. */
	private Map<String, int[]> partition(int a, int[] rows, double threshold) {
		Map<String, List<Integer>> parts = new LinkedHashMap<>();
		if (!attributes[a].isNominal()) {
			parts.put("<=", new ArrayList<>());
			parts.put(">", new ArrayList<>());
		}
		for (int row : rows) {
			String key = attributes[a].isNominal() ? attributes[a].getMapping().mapIndex((int) values[a][row])
					: values[a][row] > threshold ? ">" : "<=";
			parts.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		Map<String, int[]> result = new LinkedHashMap<>();
		parts.forEach((key, list) -> result.put(key, list.stream().mapToInt(Integer::intValue).toArray()));
		return result;
	}

	private double nominalGain(int a, int[] rows, double impurity) {
		List<double[]> parts = new ArrayList<>();
		for (int[] part : partition(a, rows, 0).values()) {
			if (part.length < minimalLeafSize) {
				return 0;
			}
			parts.add(statistics(part));
		}
		return parts.size() < 2 ? 0 : gain(impurity, parts);
	}

	/** The best gain of a threshold between two neighbouring values, and that threshold. */
	private double[] numericalGain(int a, int[] rows, double impurity) {
		Integer[] sorted = Arrays.stream(rows).boxed().toArray(Integer[]::new);
		Arrays.sort(sorted, (r1, r2) -> Double.compare(values[a][r1], values[a][r2]));
		double[] left = new double[classes == 0 ? 3 : classes];
		double[] right = statistics(rows);
		double[] best = { 0, 0 };
		for (int i = 0; i < sorted.length - 1; i++) {
			add(left, sorted[i], 1);
			add(right, sorted[i], -1);
			double value = values[a][sorted[i]];
			double next = values[a][sorted[i + 1]];
			if (value < next && i + 1 >= minimalLeafSize && sorted.length - i - 1 >= minimalLeafSize) {
				double gain = gain(impurity, List.of(left, right));
				if (gain > best[0]) {
					best[0] = gain;
					best[1] = (value + next) / 2;
				}
			}
		}
		return best;
	}

	/** Per class the weight of its rows; for a numerical label the weight, weighted sum and weighted square sum. */
	private double[] statistics(int[] rows) {
		double[] statistics = new double[classes == 0 ? 3 : classes];
		for (int row : rows) {
			add(statistics, row, 1);
		}
		return statistics;
	}

	private void add(double[] statistics, int row, int sign) {
		double w = sign * weights[row];
		if (classes > 0) {
			statistics[(int) labels[row]] += w;
		} else {
			statistics[0] += w;
			statistics[1] += w * labels[row];
			statistics[2] += w * labels[row] * labels[row];
		}
	}

	private double weight(double[] statistics) {
		return classes == 0 ? statistics[0] : Arrays.stream(statistics).sum();
	}

	private double impurity(double[] statistics) {
		double total = weight(statistics);
		if (total <= 0) {
			return 0;
		}
		if (criterion == LEAST_SQUARE) {
			return Math.max(0, statistics[2] / total - Math.pow(statistics[1] / total, 2));
		}
		double result = criterion == ACCURACY ? 1 : criterion == GINI_INDEX ? 1 : 0;
		for (double classWeight : statistics) {
			double p = classWeight / total;
			if (criterion == ACCURACY) {
				result = Math.min(result, 1 - p);
			} else if (criterion == GINI_INDEX) {
				result -= p * p;
			} else if (p > 0) {
				result -= p * Math.log(p) / Math.log(2);
			}
		}
		return result;
	}

	/** The impurity's decrease by the split; for gain_ratio divided by the entropy of the split's shares. */
	private double gain(double impurity, List<double[]> parts) {
		double total = 0;
		for (double[] part : parts) {
			total += weight(part);
		}
		double gain = impurity;
		double splitInfo = 0;
		for (double[] part : parts) {
			double share = weight(part) / total;
			gain -= share * impurity(part);
			splitInfo -= share > 0 ? share * Math.log(share) / Math.log(2) : 0;
		}
		return criterion == GAIN_RATIO ? (splitInfo > 0 ? gain / splitInfo : 0) : gain;
	}
}
