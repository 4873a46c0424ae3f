// Stand-in for com.altair.ks_engine, which no registry serves: a trained tree model's nodes: rendered (with the candidate splits of the rendered root), split by a
// column, regrown from a node, pruned.
package com.altair.ks_engine.clients;

import java.util.List;

import com.altair.ks_engine.bridge.exception.KSEngineWorkspaceException;
import com.altair.ks_engine.models.KSTreeModel;

public class KSEngineTreeModelClient {

	private final String workspace;

	KSEngineTreeModelClient(String workspace) {
		this.workspace = workspace;
	}

	public String getTreeRenderNodes(String model, KSTreeModel.NodeRenderBuilder render)
			throws KSEngineWorkspaceException {
		return new KSEngineStore.Model(workspace, model, true).render(render.getRootNode()).toString();
	}

	/** Splits the node on the column (its index among the model's columns) at that column's best split. */
	public void setSplit(String model, String nodeId, String columnId) throws KSEngineWorkspaceException {
		KSEngineStore.Model tree = new KSEngineStore.Model(workspace, model, true);
		KSEngineStore.Node node = tree.find(nodeId);
		KSEngineStore.Split split;
		try {
			split = tree.split(Integer.parseInt(columnId), tree.rows(node, new int[1]));
		} catch (RuntimeException e) {
			throw new KSEngineWorkspaceException("No column " + columnId + " in model " + model, e);
		}
		if (split.branches.isEmpty()) {
			throw new KSEngineWorkspaceException("Column " + columnId + " does not split node " + nodeId);
		}
		KSEngineStore.Model.apply(node, split);
		tree.save();
	}

	public void removeChildNodes(String model, String nodeId) throws KSEngineWorkspaceException {
		KSEngineStore.Model tree = new KSEngineStore.Model(workspace, model, true);
		KSEngineStore.Node node = tree.find(nodeId);
		node.children.clear();
		node.splitColumn = -1;
		tree.save();
	}

	/**
	 * Grows the node again by the model's settings: anew, or, keeping its splits, from each leaf below it (the depth
	 * counted from the node).
	 */
	public void trainPartialModelOnData(String model, String dataName, String nodeId, boolean keepSubSplits)
			throws KSEngineWorkspaceException {
		KSEngineStore.Model tree = new KSEngineStore.Model(workspace, model, true);
		KSEngineStore.Node node = tree.find(nodeId);
		int depth = (int) tree.setting("grow_automatic_max_depth", 1);
		if (!keepSubSplits || node.children.isEmpty()) {
			node.children.clear();
			node.splitColumn = -1;
			tree.grow(node, tree.rows(node, new int[1]), depth);
		} else {
			growLeaves(tree, node, depth);
		}
		tree.save();
	}

	private static void growLeaves(KSEngineStore.Model tree, KSEngineStore.Node node, int depth) {
		if (node.children.isEmpty()) {
			tree.grow(node, tree.rows(node, new int[1]), depth);
			return;
		}
		for (KSEngineStore.Branch branch : List.copyOf(node.children)) {
			growLeaves(tree, branch.node, depth - 1);
		}
	}
}
