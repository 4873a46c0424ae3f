// Stand-in for the SolreVex Studio core: the tree model of a collection's elements.
package com.solrevex.gui.viewer.collection;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class CollectionTreeModel implements TreeModel {

	private final CollectionTreeElement root;

	public CollectionTreeModel(CollectionTreeElement root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((CollectionTreeElement) parent).getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((CollectionTreeElement) parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((CollectionTreeElement) parent).getChildren().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {}
}
