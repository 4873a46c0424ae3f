/*
 * Renders result-list rows whose values are map entries: the key becomes the text, and a
 * MigrationResult.Result value sets the icon and tooltip. The row at index 0 is returned wrapped
 * in a panel beneath a localized header label, so the first entry is drawn together with the
 * heading.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards.renderer;

import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.extension.saas_migration.migrationgui.tools.ImageTools;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Cell renderer for the result list which shows the results in a nice formatted way
 */
public class ResultListCellRenderer extends DefaultListCellRenderer {

	private static final Icon ICON_FAILED = ImageTools.createSVGImageIcon("img/cross-circle-small.svg", 16, 16);
	private static final Icon ICON_RENAMED = ImageTools.createSVGImageIcon("img/check-circle-grey.svg", 16, 16);
	private static final Border BORDER = BorderFactory.createEmptyBorder(3, 5, 3, 0);
	private static final Border HEADER_BORDER = BorderFactory.createEmptyBorder(3, 8, 5, 0);

	@Override
	public Component getListCellRendererComponent(JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// One renderer instance draws every row, so the tooltip left by a previous row must be
		// cleared.
		setToolTipText(null);
		if (value instanceof Map.Entry) {
			// A null key shows as unknown; values that are not entries keep the text the
			// superclass set.
			setText(Objects.toString(((Map.Entry<?, ?>) value).getKey(), "unknown"));
			final Object valueObject = ((Map.Entry<?, ?>) value).getValue();
			if (valueObject instanceof MigrationResult.Result) {
				MigrationResult.Result result = (MigrationResult.Result)  valueObject;
				// Only FAILED gets the cross icon; every other state shows the grey check.
				setIcon(result.getResultState() == MigrationResult.ResultState.FAILED ? ICON_FAILED : ICON_RENAMED);
				setToolTipText(result.getMessage());
			}
			setBorder(BORDER);
		}
		// A new panel is built on each call for row 0; with gridwidth REMAINDER the header label
		// fills the first grid row and this renderer goes on the next row below it.
		if (index == 0) {
			// first entry is a header
			final JPanel header = new JPanel();
			header.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			final JLabel label = CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.file_issues.label"));
			label.setFont(label.getFont().deriveFont(12.0f));
			label.setBorder(HEADER_BORDER);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			header.add(label, c);
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.WEST;
			header.add(this, c);
			return header;
		}
		return this;
	}
}
