/*
 * Labels the nodes of a collection tree once the default renderer has set up the label. The node
 * holding the collection passed at construction gets its source and table count. Each translated
 * table node gets its source and, where it corresponds, an icon for its strongest correspondence.
 */
package com.solrevex.extension.datasearch.gui.viewer.collection;

import com.solrevex.extension.datasearch.exampleset.TranslateExampleSet;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.viewer.collection.CollectionTreeElement;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows the collection node with its table count and each table by its name, flagged by how it corresponds to the
 * query table: at schema level, instance level or both.
 */
public class DataSearchCollectionTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	private final IOObject collection;

	public DataSearchCollectionTreeCellRenderer(IOObject collection) {
		this.collection = collection;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		IOObject object = value instanceof CollectionTreeElement ? ((CollectionTreeElement) value).getIOObject() : null;
		// The collection is compared by identity, so only the one given here shows the table
		// count, not nested collections.
		if (object == collection && object instanceof IOObjectCollection) {
			setText(((IOObjectCollection<?>) object).getSource() + " (" + ((IOObjectCollection<?>) object).size() + " tables)");
		} else if (object instanceof TranslateExampleSet) {
			TranslateExampleSet table = (TranslateExampleSet) object;
			setText(table.getSource());
			// Both wins over schema, and schema over instance; a table with no flag keeps the
			// default icon, while a schema-only table, for example, gets 16/schema.png.
			String flag = table.isBothCorrespondending() ? "both"
					: table.isSchemaCorrespondending() ? "schema" : table.isInstanceCorrespondending() ? "instance" : null;
			if (flag != null) {
				setIcon(SwingTools.createIcon("16/" + flag + ".png"));
			}
		}
		return this;
	}
}
