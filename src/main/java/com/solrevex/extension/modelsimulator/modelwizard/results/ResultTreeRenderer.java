/*
 * Renders result-tree rows as labels, each taking its icon from the ResultTreeEntry held by the
 * node. Spacer rows are drawn empty, inner nodes bold and leaves plain. toI18NLabel turns a result
 * key into a GUI text lookup and falls back to the key itself.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.tools.I18N;

import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for the tree results list.
 *
 */
public class ResultTreeRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = -1372879059622887743L;

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected,
			final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {

		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		// Every node must be a DefaultMutableTreeNode whose user object is a ResultTreeEntry; any
		// other value fails the cast.
		final ResultTreeEntry entry = (ResultTreeEntry) node.getUserObject();

		final JLabel result = (JLabel) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		result.setIcon(entry.getIcon());

		// Spacer rows are recognised by the text the default renderer produced for the node; they
		// lose both text and icon.
		if (result.getText().equals("SPACER_KEY")) {
			result.setText("");
			result.setIcon(null);
		}

		// The font is set in both branches because the default renderer reuses one label for every
		// row.
		if (!leaf) {
			result.setFont(result.getFont().deriveFont(Font.BOLD));
		} else {
			result.setFont(result.getFont().deriveFont(Font.PLAIN));
		}

		return result;
	}

	/**
	 * The label of a result key such as "Outlier Data" from the GUI texts
	 * (gui.label.model_explorer.result_tree.outlier_data.label), or the key itself where there is none.
	 */
	public static String toI18NLabel(String key) {
		// For example, "ROC Comparison" becomes "roc comparison" and then "roc_comparison", giving
		// the lookup key gui.label.model_explorer.result_tree.roc_comparison.label.
		String label = I18N.getGUIMessageOrNull("gui.label.model_explorer.result_tree."
				+ key.trim().toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "_") + ".label");
		return label != null ? label : key;
	}
}
