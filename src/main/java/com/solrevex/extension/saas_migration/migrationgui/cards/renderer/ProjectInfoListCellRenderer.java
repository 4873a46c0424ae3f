/*
 * List cells for cloud projects: the default renderer sets the colors and a text first, and a
 * project's display name and description then replace the text and tool tip.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards.renderer;

import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a cloud project by its display name, its description as the tool tip.
 */
public class ProjectInfoListCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// Called first for the selection and focus colors; a value that is not a project keeps the
		// default text.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof ProjectInfoResponse) {
			ProjectInfoResponse project = (ProjectInfoResponse) value;
			setText(project.getDisplayName());
			setToolTipText(project.getDescription());
		}
		return this;
	}
}
