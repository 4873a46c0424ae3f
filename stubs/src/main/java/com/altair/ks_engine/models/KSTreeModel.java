// Stand-in for com.altair.ks_engine, which no registry serves: a tree model's definition (columns and settings), and
// what part of a trained tree to render.
package com.altair.ks_engine.models;

public class KSTreeModel {

	/** Renders the tree from a node on (by default its root, "x"). */
	public static class NodeRenderBuilder {

		private String rootNode = "x";

		public NodeRenderBuilder setNodeAsRoot(String nodeId) {
			rootNode = nodeId;
			return this;
		}

		public String getRootNode() {
			return rootNode;
		}
	}

	private final KSTreeModelColumnQuerySectionBuilder columns;
	private final KSTreeModelSettingsQuerySectionBuilder settings;

	public KSTreeModel(KSTreeModelColumnQuerySectionBuilder columns, KSTreeModelSettingsQuerySectionBuilder settings) {
		this.columns = columns;
		this.settings = settings;
	}

	public static KSTreeModelColumnQuerySectionBuilder newColumnSectionBuilder() {
		return new KSTreeModelColumnQuerySectionBuilder();
	}

	public static KSTreeModelSettingsQuerySectionBuilder newSettingsBuilder() {
		return new KSTreeModelSettingsQuerySectionBuilder();
	}

	public static NodeRenderBuilder newNodeRenderBuilder() {
		return new NodeRenderBuilder();
	}

	public KSTreeModelColumnQuerySectionBuilder getColumns() {
		return columns;
	}

	public KSTreeModelSettingsQuerySectionBuilder getSettings() {
		return settings;
	}
}
