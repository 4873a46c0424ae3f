// Stand-in for the SolreVex Studio core: a decision tree model; predicts the label (or value) of the leaf an example reaches.
package com.solrevex.operator.learner.tree;

import java.util.Iterator;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class TreeModel extends TreePredictionModel {

	private static final long serialVersionUID = 1L;

	private final Tree root;

	public TreeModel(ExampleSet exampleSet, Tree root) {
		super(exampleSet);
		this.root = root;
	}

	public Tree getRoot() {
		return root;
	}

	@Override
	public double predict(Example example) {
		Tree node = root;
		while (!node.isLeaf()) {
			Tree next = null;
			Iterator<Edge> edges = node.childIterator();
			while (next == null && edges.hasNext()) {
				Edge edge = edges.next();
				if (edge.getCondition().test(example)) {
					next = edge.getChild();
				}
			}
			if (next == null) {
				return Double.NaN;
			}
			node = next;
		}
		Attribute label = getLabel();
		if (!label.isNominal()) {
			return node.getNumericalLabel();
		}
		Map<String, Integer> counts = node.getCounterMap();
		int total = counts.values().stream().mapToInt(Integer::intValue).sum();
		for (String value : label.getMapping().getValues()) {
			Attribute confidence = example.getAttributes().getConfidence(value);
			if (confidence != null) {
				double share = total > 0 ? counts.getOrDefault(value, 0) / (double) total
						: value.equals(node.getLabel()) ? 1 : 0;
				example.setValue(confidence, share);
			}
		}
		return label.getMapping().mapString(node.getLabel());
	}

	@Override
	public String toString() {
		return "Tree";
	}
}
