/*
 * Draws each row of the recent-data list with one reusable panel. Each call restyles the same bold
 * name label and path label for the given entry and returns the panel itself for the list to
 * paint. A 6-pixel left bar shows whether the row is selected, hovered or neither, using the
 * hovered index read back from the owning RecentDataListPanel.
 */
package com.solrevex.extension.modelsimulator.ui.recent;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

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

class RecentDataSetListRenderer extends JPanel implements ListCellRenderer<RecentDataListEntry> {
    private static final long serialVersionUID = -6513046221865218202L;

    private JPanel contentPanel;
    private JLabel nameLabel;
    private JLabel descriptionLabel;
    private final RecentDataListPanel recentDataListPanel;

    /**
     * Left-bar colours: selection takes precedence over hover, and hover over the normal state.
     */
    private static final Border SELECTION_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.HIGHLIGHT_COLOR);
    private static final Border NORMAL_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.TABLE_ALTERNATIVE1_COLOR);
    private static final Border HOVERED_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.NORMAL_COLOR);

    /**
     * Creates a new component to display the item in the swing JList. Be aware that the elements are not JComponents.
     *
     * @param recentDataListPanel the data list panel where this component is used as a renderer
     * @param bgColor the background color of this component
     */
    RecentDataSetListRenderer(RecentDataListPanel recentDataListPanel, Color bgColor) {
        this.recentDataListPanel = recentDataListPanel;
        initGUI(bgColor);
    }

    /**
     * Initialize the GUI.
     *
     * @param bgColor the background color
     */
    private void initGUI(Color bgColor) {
        // 7 pixels above and below separate one row from the next.
        setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));
        setLayout(new BorderLayout());
        setBackground(bgColor);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBackground(bgColor);
        // This initial 4-pixel bar is replaced by one of the 6-pixel borders on the first render.
        contentPanel.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, ChartTools.HIGHLIGHT_COLOR));
        add(contentPanel, BorderLayout.CENTER);

        nameLabel = new JLabel();
        nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 14f));
        nameLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
        contentPanel.add(nameLabel, BorderLayout.NORTH);

        descriptionLabel = new JLabel();
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 0));
        descriptionLabel.setForeground(ChartTools.NEUTRAL2_COLOR);
        contentPanel.add(descriptionLabel, BorderLayout.SOUTH);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends RecentDataListEntry> list, RecentDataListEntry value, int index, boolean isSelected, boolean cellHasFocus) {
        // The name colour and the bar are set on every call because the same labels are reused for
        // every row; otherwise the previous row's state would carry over.
        if (isSelected) {
            nameLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
            contentPanel.setBorder(SELECTION_BORDER);
        } else {
            nameLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
            // hoveredIndex is set by the panel's HighlightListener, which repaints the list when
            // it changes; -1 matches no row.
            if (recentDataListPanel.getHoveredIndex() == index) {
                contentPanel.setBorder(HOVERED_BORDER);
            } else {
                contentPanel.setBorder(NORMAL_BORDER);
            }
        }

        // Builds an HTML tooltip with the bold name, the absolute path and an italic hint on three
        // lines. It is set on both labels and on the panel so it shows wherever the pointer rests
        // in the row.
        String tooltip = HTMLStringUtils.encloseInHtml(HTMLStringUtils.bold(value.getEntryName()) + HTMLStringUtils.brTag() + value.getAbsoluteRepositoryPath() + HTMLStringUtils.brTag() + HTMLStringUtils.italic(I18N.getGUILabel("model_explorer.recent.renderer.tip")));
        nameLabel.setText(value.getEntryName());
        nameLabel.setToolTipText(tooltip);
        descriptionLabel.setText(value.getAbsoluteRepositoryPath());
        descriptionLabel.setToolTipText(tooltip);
        setToolTipText(tooltip);

        // The list paints this one instance once per row instead of keeping a component per entry.
        return this;
    }
}
