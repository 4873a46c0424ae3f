// Stand-in for the SolreVex Studio core: the main window's repository browser, a plain tree of the repositories that the repository filters let through, with a menu that extensions add to.
package com.solrevex.repository.gui;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;

public class RepositoryBrowser extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JMenu actionsMenu = new JMenu("Repositories");
	private final JTree tree = new JTree(new DefaultMutableTreeNode("Repositories"));

	public RepositoryBrowser() {
		super(new BorderLayout());
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(actionsMenu);
		add(menuBar, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		RepositoryManager manager = RepositoryManager.getInstance(null);
		manager.addFilterChangeListener(this::refresh);
		manager.addRepositoryManagerListener(new RepositoryManagerListener() {

			@Override
			public void repositoryWasAdded(Repository repository) {
				refresh();
			}

			@Override
			public void repositoryWasRemoved(Repository repository) {
				refresh();
			}
		});
		refresh();
	}

	/** Adds an entry to the browser's menu. */
	public void addMenuItem(JMenuItem item) {
		actionsMenu.add(item);
	}

	public JMenu getActionsMenu() {
		return actionsMenu;
	}

	/** The tree of the repositories' entries (the main window's). */
	public RepositoryTree getRepositoryTree() {
		return com.solrevex.gui.SolreVexGUI.getMainFrame() == null ? null : com.solrevex.gui.SolreVexGUI.getMainFrame().getRepositoryTree();
	}

	public JTree getTree() {
		return tree;
	}

	/** Shows the repositories that the repository manager's filters let through, once the current event is done. */
	public void refresh() {
		SwingUtilities.invokeLater(this::showRepositories);
	}

	private void showRepositories() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Repositories");
		for (Repository repository : RepositoryManager.getInstance(null).getFilteredRepositories()) {
			root.add(new DefaultMutableTreeNode(repository.getName(), false));
		}
		tree.setModel(new DefaultTreeModel(root));
	}

	/** Adds an entry to the browser's menu at the index. */
	public void addMenuItemInternal(JMenuItem item, int index) {
		actionsMenu.insert(item, Math.min(index, actionsMenu.getItemCount()));
	}
}
