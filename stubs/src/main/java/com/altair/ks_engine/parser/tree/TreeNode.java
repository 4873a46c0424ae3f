// Stand-in for com.altair.ks_engine, which no registry serves: a node of a parsed tree: its id, the column its parent split on (IV, -1 for the root), the target
// (DV), its rows, the target's distribution, its children, and the header and footer texts shown with it.
package com.altair.ks_engine.parser.tree;

import java.util.Set;

public class TreeNode {

	/** A value: its name (a distribution's score), type (string, real, integer, time, time-of-day, missing) and text. */
	public static class Value {
		private final String name;
		private final String type;
		private final String value;

		public Value(String name, String type, String value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}

	/** The target's distribution at a node (type discrete-dist). */
	public static class Distribution {
		private final String type;
		private final Value[] values;

		public Distribution(String type, Value[] values) {
			this.type = type;
			this.values = values;
		}

		public String getType() {
			return type;
		}

		public Value[] getValues() {
			return values;
		}
	}

	private final String id;
	private final int iv;
	private final int dv;
	private final int total;
	private final Distribution distribution;
	private final Set<String> directChildren;
	private String[] nodeHeader;
	private String[] nodeFooter;

	public TreeNode(String id, int iv, int dv, int total, Distribution distribution, Set<String> directChildren) {
		this.id = id;
		this.iv = iv;
		this.dv = dv;
		this.total = total;
		this.distribution = distribution;
		this.directChildren = directChildren;
	}

	public String getId() {
		return id;
	}

	public int getIV() {
		return iv;
	}

	public int getDV() {
		return dv;
	}

	public int getTotal() {
		return total;
	}

	public Distribution getDistribution() {
		return distribution;
	}

	public Set<String> getDirectChildren() {
		return directChildren;
	}

	public boolean isLeafNode() {
		return directChildren.isEmpty();
	}

	public String[] getNodeHeader() {
		return nodeHeader;
	}

	public void setNodeHeader(String[] nodeHeader) {
		this.nodeHeader = nodeHeader;
	}

	public String[] getNodeFooter() {
		return nodeFooter;
	}

	public void setNodeFooter(String[] nodeFooter) {
		this.nodeFooter = nodeFooter;
	}
}
