/*
 * Shows a clickable card with a bold header and an introduction inside a rounded border. Releasing
 * the mouse on the panel reports the card's TaskType to the TargetListener it was built with.
 * setSelected switches the border stroke colour, the border thickness and the header colour
 * between a highlighted and a neutral look, letting the caller mark one card as chosen.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TaskPanel extends JPanel {

    private static final long serialVersionUID = -7981499404454586773L;

    public enum TaskType {PREDICT, SEGMENT, OUTLIERS}


    private JLabel headerLabel;

    private RoundedCornerBorder roundedCornerBorder;

    private TargetListener targetListener;

    /**
     * callbackValue is the TaskType handed back to the listener whenever the panel is clicked.
     */
    TaskPanel(String header, String introduction, TargetListener listener, TaskType callbackValue) {
        initGUI(header, introduction, listener, callbackValue);
    }

    private void initGUI(String header, String introduction, TargetListener listener, TaskType callbackValue) {
        targetListener = listener;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        roundedCornerBorder = new RoundedCornerBorder(ChartTools.NEUTRAL_LIGHT_COLOR,
                Color.WHITE, 1, 30);
        setBorder(roundedCornerBorder);

        headerLabel = new JLabel(header);
        headerLabel.setForeground(ChartTools.NEUTRAL_COLOR);

        // Both fonts are derived from the panel's own font, so only the style and size change.
        headerLabel.setFont(getFont().deriveFont(Font.BOLD, 18.0F));
        headerLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        headerLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        add(headerLabel);

        JLabel introLabel = new JLabel(introduction);
        introLabel.setFont(getFont().deriveFont(Font.PLAIN, 12.0F));
        introLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        introLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        add(introLabel);

        // Fires on mouse release rather than click, so a press-drag-release over the panel still
        // counts as a selection.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(final MouseEvent e) {
                targetListener.handleTargetSelection(callbackValue);
            }
        });
    }

    /**
     * Selected draws a 2-pixel border and header in the highlight colour; deselected restores the
     * 1-pixel neutral look. Each branch repaints so the border change shows at once.
     */
    public void setSelected(boolean selected) {
        if (selected) {
            roundedCornerBorder.setStrokeColor(ChartTools.HIGHLIGHT_COLOR);
            roundedCornerBorder.setThickness(2);
            headerLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
            repaint();
        } else {
            roundedCornerBorder.setStrokeColor(ChartTools.NEUTRAL_LIGHT_COLOR);
            roundedCornerBorder.setThickness(1);
            headerLabel.setForeground(ChartTools.NEUTRAL_COLOR);
            repaint();
        }

    }


}
