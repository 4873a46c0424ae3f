// Stand-in for com.altair.ks_engine, which no registry serves: a parsed tree: its (rendered) root node, the nodes below it and the edges between them.
package com.altair.ks_engine.parser.tree;

import java.util.List;

public class KSDecisionTree {

	private final TreeNode rootNode;
	private final List<TreeNode> children;
	private final List<TreeEdge> edges;

	public KSDecisionTree(TreeNode rootNode, List<TreeNode> children, List<TreeEdge> edges) {
		this.rootNode = rootNode;
		this.children = children;
		this.edges = edges;
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public List<TreeEdge> getEdges() {
		return edges;
	}
}
