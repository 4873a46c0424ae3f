/*
 * List cells for local repositories: the default renderer paints selection and a text, then a
 * repository's name and description replace the text and tool tip.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards.renderer;

import com.solrevex.repository.Repository;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a local repository by its name, its description as the tool tip.
 */
public class RepositoryListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// A value that is not a repository keeps the text the default renderer gave it.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof Repository) {
			Repository repository = (Repository) value;
			setText(repository.getName());
			setToolTipText(repository.getDescription());
		}
		return this;
	}
}
