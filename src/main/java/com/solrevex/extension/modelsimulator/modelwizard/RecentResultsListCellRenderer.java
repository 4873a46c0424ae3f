/*
 * Renders each recent repository location in a list as a two-line cell: the bold name above the
 * absolute location, with one HTML tooltip set on both labels and the panel. The same panel
 * instance is returned for every row, and each call overwrites its text and border. The left
 * stripe highlights the row whose index the DataChooserStep reports as hovered, not the selected
 * row.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import static com.solrevex.extension.modelsimulator.tools.ChartTools.NEUTRAL2_COLOR;
import static com.solrevex.extension.modelsimulator.tools.ChartTools.NEUTRAL3_COLOR;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.repository.RepositoryLocation;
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

public class RecentResultsListCellRenderer extends JPanel implements ListCellRenderer<RepositoryLocation> {


    private static final long serialVersionUID = -6513046221865218202L;

    /**
     * Both borders are 6-pixel left stripes; only the color changes, so a hovered row does not
     * shift its content.
     */
    private static final Border NORMAL_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.TABLE_ALTERNATIVE1_COLOR);
    private static final Border HOVERED_BORDER = BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.NORMAL_COLOR);


    private JPanel contentPanel;
    private JLabel nameLabel;
    private JLabel descriptionLabel;


    private DataChooserStep dataChooserStep;

    RecentResultsListCellRenderer(final DataChooserStep dataChooserStep) {
        this.dataChooserStep = dataChooserStep;
        initGUI();
    }

    /**
     * Initializes this panel.
     */
    private void initGUI() {

        setBorder(BorderFactory.createEmptyBorder(7, 0, 7, 0));

        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBackground(Color.WHITE);
        // This border is replaced on the first render call by NORMAL_BORDER or HOVERED_BORDER.
        contentPanel.setBorder(BorderFactory.createMatteBorder(0, 4, 0, 0, ChartTools.HIGHLIGHT_COLOR));
        add(contentPanel, BorderLayout.CENTER);

        nameLabel = new JLabel();
        nameLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 0));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 14.0f));
        nameLabel.setForeground(NEUTRAL3_COLOR);
        contentPanel.add(nameLabel, BorderLayout.NORTH);

        descriptionLabel = new JLabel();
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 0));
        descriptionLabel.setForeground(NEUTRAL2_COLOR);

        contentPanel.add(descriptionLabel, BorderLayout.SOUTH);
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends RepositoryLocation> list, RepositoryLocation value, int index, boolean isSelected, boolean cellHasFocus) {
        // Reset on every call because one component is reused for all rows.
        nameLabel.setForeground(NEUTRAL3_COLOR);
        if (dataChooserStep.getResultsHoveredIndex() == index) {
            contentPanel.setBorder(HOVERED_BORDER);
        } else {
            contentPanel.setBorder(NORMAL_BORDER);
        }

        // The tooltip shows the bold name, the absolute location and an italic double-click hint.
        String tooltip = "<html><b>" + value.getName() + "</b><br />" + value.getAbsoluteLocation() + "<br /><i>" + I18N.getGUILabel("model_explorer.recent_results.double_click.label") + "</i></html>";

        nameLabel.setText(value.getName());
        nameLabel.setToolTipText(tooltip);

        descriptionLabel.setText(value.getAbsoluteLocation());
        descriptionLabel.setToolTipText(tooltip);

        setToolTipText(tooltip);


        // Returning this means the same panel paints every row, so every visible property must be
        // set on each call.
        return this;
    }
}
