// Stand-in for the SolreVex Studio core: an edge of a decision tree, from a node to a child under a condition.
package com.solrevex.operator.learner.tree;

import java.io.Serializable;

public class Edge implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Tree child;
	private final SplitCondition condition;

	public Edge(Tree child, SplitCondition condition) {
		this.child = child;
		this.condition = condition;
	}

	public Tree getChild() {
		return child;
	}

	public SplitCondition getCondition() {
		return condition;
	}
}
