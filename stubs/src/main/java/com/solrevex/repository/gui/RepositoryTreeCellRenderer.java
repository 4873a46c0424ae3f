// Stand-in for the SolreVex Studio core: shows a repository tree's entries by their names.
package com.solrevex.repository.gui;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import com.solrevex.repository.Entry;

public class RepositoryTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		Object shown = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		return super.getTreeCellRendererComponent(tree, shown instanceof Entry ? ((Entry) shown).getName() : shown, selected, expanded,
				leaf, row, hasFocus);
	}

	/** The 16 pixel icon of an entry, by its type. */
	public static javax.swing.Icon getIconForEntry(com.solrevex.repository.DataEntry entry) {
		return com.solrevex.gui.tools.SwingTools.createIcon("16/" + (entry instanceof com.solrevex.repository.ProcessEntry ? "process.png" : "document.png"));
	}

	/** The 16 pixel icon of a file, by its suffix. */
	public static javax.swing.Icon getIconForFileSuffix(String suffix) {
		return com.solrevex.gui.tools.SwingTools.createIcon("16/" + ("rmp".equals(suffix) ? "process.png" : "document.png"));
	}

	/** The 16 pixel icon of the name. */
	public static javax.swing.Icon getRepositoryIcon(String iconName) {
		return com.solrevex.gui.tools.SwingTools.createIcon("16/" + iconName);
	}
}
