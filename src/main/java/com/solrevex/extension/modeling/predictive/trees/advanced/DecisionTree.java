package com.solrevex.extension.modeling.predictive.trees.advanced;

import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Representation of the generated tree model
 */
public class DecisionTree {

	private final int total;
	private final ValueDistribution distribution;
	private final int splitOn;
	private final List<DecisionTreeEdge> edges = new ArrayList<>();

	/**
	 * Default constructor for deserialization
	 */
	private DecisionTree() {
		// Placeholders for the no-arg constructor. Real values are filled in when the object is
		// deserialized.
		this.total = 0;
		this.distribution = null;
		this.splitOn = -1;
	}

	/**
	 * Creates a tree node.
	 *  @param splitOn the column by which to split this tree, or -1 if this is a leaf
	 * @param total the total number of items at this node
	 * @param distribution distribution of values at this node
	 * @param edges the edges leading to child nodes, or empty for a leaf node
	 */
	public DecisionTree(int splitOn, int total, ValueDistribution distribution, Collection<DecisionTreeEdge> edges) {
		this.splitOn = splitOn;
		this.total = total;
		this.distribution = distribution;
		this.edges.addAll(edges);
	}

	public int getTotal() {
		return total;
	}

	public ValueDistribution getDistribution() {
		return distribution;
	}

	/**
	 * Returns the column index to split on, or -1 if the node is a leaf
	 */
	public int getSplitOn() {
		return splitOn;
	}

	/**
	 * Returns true if and only if this node has no edges to child nodes.
	 */
	public boolean isLeaf() {
		// Leaf status follows from the edges alone, not from splitOn being -1.
		return edges.isEmpty();
	}

	/**
	 * Returns the string representation of this tree, without specifying any split column names.
	 */
	@Override
	public String toString() {
		return toDisplayString(null);
	}

	/**
	 * Returns the string representation of this tree, optionally using the provided column names.
	 * @param columnNames optional split column index-to-name mapping, or {@code null} to use column index only
	 */
	public String toDisplayString(String[] columnNames) {
		StringBuilder builder = new StringBuilder();
		// Output is the node's distribution lines, then one line per edge such as "3 = [1.0,
		// 5.0]", followed by that child indented one level deeper.
		toString(columnNames, this, "", builder);
		return builder.toString();

	}

	/**
	 * Intended to be package-private
	 */
	List<DecisionTreeEdge> getEdges() {
		// Returns the live list, so callers can change this node's edges.
		return edges;
	}

	private void toString(String[] names, DecisionTree tree, String indent, StringBuilder buffer) {
		// Every node reached must have a non-null distribution, or this throws
		// NullPointerException.
		tree.getDistribution().toDisplayString(buffer, indent);
		if (!tree.isLeaf()) {
			// When names are given, the array must cover every splitOn index in the tree.
			String split = names == null ? "" + tree.getSplitOn() : names[tree.getSplitOn()];
			for (DecisionTreeEdge edge : tree.getEdges()) {
				buffer.append(Tools.getLineSeparator());
				buffer.append(indent);
				buffer.append(split).append(" = ");
				buffer.append(edge.toString());
				// Each level adds "|     ". For example, a grandchild is prefixed "|     |     ".
				toString(names, edge.getChild(), indent + "|     ", buffer);
			}
		}
	}
}
