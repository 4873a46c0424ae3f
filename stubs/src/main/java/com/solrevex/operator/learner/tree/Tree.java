// Stand-in for the SolreVex Studio core: a node of a decision tree: inner node with edges, or leaf with a label and class counts.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.ExampleSet;

public class Tree implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Edge> children = new ArrayList<>();
	private final Map<String, Integer> counterMap = new LinkedHashMap<>();
	private String label;
	private double numericalLabel = Double.NaN;

	public Tree(ExampleSet trainingSet) {
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public void setLeaf(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/** Makes this node a leaf of a regression tree, predicting the value. */
	public void setNumericalLeaf(double value) {
		this.numericalLabel = value;
		this.label = String.valueOf(value);
	}

	public double getNumericalLabel() {
		return numericalLabel;
	}

	public void addChild(Tree child, SplitCondition condition) {
		children.add(new Edge(child, condition));
	}

	public Iterator<Edge> childIterator() {
		return children.iterator();
	}

	public void addCount(String className, int count) {
		counterMap.merge(className, count, Integer::sum);
	}

	public Map<String, Integer> getCounterMap() {
		return counterMap;
	}
}
