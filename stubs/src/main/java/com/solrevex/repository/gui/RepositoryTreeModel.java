// Stand-in for the SolreVex Studio core: the repositories of the repository manager as a tree (repositories, their folders and entries).
package com.solrevex.repository.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;

import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.LogService;

public class RepositoryTreeModel implements TreeModel {

	private final Object root = "Repositories";
	private final RepositoryManager manager;
	private final boolean onlyFolders;
	private final boolean onlyWritableRepositories;
	private final Predicate<Entry> filter;
	private JTree parentTree;

	/** Every repository that is not transient; only folders where asked; entries the filter (if any) accepts. */
	public RepositoryTreeModel(RepositoryManager manager, boolean onlyFolders, boolean onlyWritableRepositories, Predicate<Entry> filter) {
		this.manager = manager;
		this.onlyFolders = onlyFolders;
		this.onlyWritableRepositories = onlyWritableRepositories;
		this.filter = filter;
	}

	public void setParentTree(JTree parentTree) {
		this.parentTree = parentTree;
	}

	public JTree getParentTree() {
		return parentTree;
	}

	private List<Entry> children(Object parent) {
		List<Entry> children = new ArrayList<>();
		try {
			if (parent == root) {
				for (Repository repository : manager.getRepositories()) {
					if (!repository.isTransient() && !(onlyWritableRepositories && repository.isReadOnly())) {
						children.add(repository);
					}
				}
			} else if (parent instanceof Folder) {
				children.addAll(((Folder) parent).getSubfolders());
				if (!onlyFolders) {
					children.addAll(((Folder) parent).getDataEntries());
				}
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read " + parent + ": " + e, e);
		}
		children.removeIf(entry -> filter != null && !filter.test(entry));
		return children;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return children(parent).get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	@Override
	public boolean isLeaf(Object node) {
		return node != root && !(node instanceof Folder);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return children(parent).indexOf(child);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// entries are not renamed in the tree
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// the repositories are read anew on every call
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		// see addTreeModelListener
	}
}
