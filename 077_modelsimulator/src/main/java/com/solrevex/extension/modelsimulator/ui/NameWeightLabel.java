package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

/**
 * This label has a bar below the name, that displays the global feature importance for the label.
 */
public class NameWeightLabel extends JLabel {
	private static final long serialVersionUID = -2829746520924397898L;
	private static final Color BRIGHT_BAR_BG_COLOR = new Color(245, 245, 245);
    private double percentage;

    /**
     * Initiates a new label instance.
     * @param name      the feature name.
     * @param weight    the weight of the feature.
     * @param maxWeight the weight of the most important feature. This is used to determine the relative length of the bar.
     */
    public NameWeightLabel(final String name, final double weight, final double maxWeight) {
        super(name + ": ");
        // A ratio, not a percent: weight 0.3 with maxWeight 0.6 gives 0.5, so the bar covers half
        // the label width.
        percentage = weight / maxWeight;
        String toolTip = "<html>"
                + "<b>Name: </b>" + name + "<br>"
                + "<b>Global Importance: </b>" + Tools.formatPercent(percentage) + "<br>"
                + "The global importance is shown as bar below the name for all input attributes." + "</html>";

        setToolTipText(toolTip);
    }

    @Override
    public void paintComponent(final Graphics g) {
        // The text is painted first so the bar below is drawn over it afterwards.
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D) g;

        Color bgColor = BRIGHT_BAR_BG_COLOR;
        Color barColor = ChartTools.NEUTRAL_LIGHT_COLOR;

        int w = getWidth();
        int h = getHeight();

        g2d.setPaint(bgColor);
        // A 2-pixel grey track across the full width, on rows h-6 and h-5.
        g2d.fillRect(0, h - 6, w, 2);

        g2d.setPaint(barColor);
        // Drawn on the same rows as the track; with width 200 and percentage 0.5 it fills 100
        // pixels.
        g2d.fillRect(0, h - 6, (int) Math.round(percentage * w), 2);
    }
}
