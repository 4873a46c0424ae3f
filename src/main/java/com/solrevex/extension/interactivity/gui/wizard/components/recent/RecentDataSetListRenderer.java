/*
 * Draws each recent data entry as a row with its bold name above its absolute repository path,
 * using this one panel for every row. The content panel's left border shows the row state:
 * highlight color when selected, normal color when hovered (the state comes from the owning
 * panel's getHoveredIndex), and the alternate table color otherwise. The row also gets an HTML
 * tooltip with the name, the path and a loading hint.
 */
package com.solrevex.extension.interactivity.gui.wizard.components.recent;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.repository.recent.RecentDataEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * Renderer for recent data sets that can load into the wizard.
 *
 */
class RecentDataSetListRenderer extends JPanel implements ListCellRenderer<RecentDataEntry> {

	/**
	 * The three state borders are all a 6-pixel left stripe and differ only in color.
	 */
	private static final Border SELECTION_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0,
			WizardTools.HIGHLIGHT_COLOR);

	private static final Border NORMAL_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0,
			WizardTools.TABLE_ALTERNATIVE1_COLOR);

	private static final Border HOVERED_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, WizardTools.NORMAL_COLOR);

	private JPanel contentPanel;

	private JLabel nameLabel;
	private JLabel descriptionLabel;

	private final RecentDataListPanel recentDataListPanel;

	/**
	 * Constructor.
	 *
	 * @param recentDataListPanel
	 * 		the surrounding panel
	 * @param bgColor
	 * 		background color of this list
	 */
	RecentDataSetListRenderer(RecentDataListPanel recentDataListPanel, Color bgColor) {
		this.recentDataListPanel = recentDataListPanel;
		initGUI(bgColor);
	}

	/** Initialize the GUI. */
	private void initGUI(Color bgColor) {
		// 7 pixels of empty space above and below separate one row from the next.
		setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
		setLayout(new BorderLayout());
		setBackground(bgColor);
		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(bgColor);
		// This starting border is replaced on every render call.
		contentPanel.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, WizardTools.HIGHLIGHT_COLOR));

		add(contentPanel, BorderLayout.CENTER);

		nameLabel = new JLabel();
		nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 14));
		nameLabel.setForeground(WizardTools.NEUTRAL3_COLOR);
		contentPanel.add(nameLabel, BorderLayout.NORTH);

		descriptionLabel = new JLabel();
		descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 0));
		descriptionLabel.setForeground(WizardTools.NEUTRAL2_COLOR);
		contentPanel.add(descriptionLabel, BorderLayout.SOUTH);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends RecentDataEntry> list, RecentDataEntry value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// Selection wins over hover. The else branch must reset the name color because this single
		// instance keeps whatever the previous row set.
		if (isSelected) {
			nameLabel.setForeground(WizardTools.HIGHLIGHT_COLOR);
			contentPanel.setBorder(SELECTION_BORDER);
		} else {
			nameLabel.setForeground(WizardTools.NEUTRAL3_COLOR);
			if (recentDataListPanel.getHoveredIndex() == index) {
				contentPanel.setBorder(HOVERED_BORDER);
			} else {
				contentPanel.setBorder(NORMAL_BORDER);
			}
		}
		// The same tooltip goes on both labels and on the panel, so it shows wherever the pointer
		// is inside the row.
		String tooltip = String.format("<html><b>%s</b><br/>%s<br/><i>%s</i></html>", value.getEntryName(),
				value.getAbsoluteRepositoryPath(), WizardTools.createGUILabelForStep("recent_data.loading.tip", "load_data"));
		nameLabel.setText(value.getEntryName());
		nameLabel.setToolTipText(tooltip);
		descriptionLabel.setText(value.getAbsoluteRepositoryPath());
		descriptionLabel.setToolTipText(tooltip);
		setToolTipText(tooltip);
		// JList paints this same component once per row, so every property changed for one row has
		// to be set again on every call.
		return this;
	}

}
