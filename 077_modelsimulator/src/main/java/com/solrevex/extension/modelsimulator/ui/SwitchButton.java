package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JToggleButton;

/**
 * This is a custom Swing switch button that slides left and right for two states (on/off).
 */
public class SwitchButton extends JToggleButton {
	private static final long serialVersionUID = -7137277511612601850L;
	private BasicStroke stroke = new BasicStroke(2f);
    private Color color;
    private Color background;

    /**
     * Initiates a new instance.
     * @param color      the on-color.
     * @param background the background color.
     */
    public SwitchButton(final Color color, final Color background) {
        super();
        this.color = color;
        this.background = background;
    }

  @Override
    public Dimension getPreferredSize() {
        // Matches the fixed geometry painted below: track 40 by 20, knob 16 with a 2-pixel margin.
        return new Dimension(40, 20);
    }

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        // Paint background
        g2.setRenderingHints(ChartTools.RENDERING_HINTS);
        g2.setColor(background);
        // Covers everything the superclass painted, so only the custom switch shows.
        g2.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Paint button
        if(this.isSelected()) {
            g2.setColor(color);
        } else {
            g2.setColor(ChartTools.NEUTRAL2_COLOR);
        }
        g2.setStroke(stroke);
        // An arc of 20 equals the height, which gives the track fully round ends.
        g2.fillRoundRect(0,0, 40, 20, 20, 20);
        g2.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
        int xPos = 2;
        if(this.isSelected()) {
            // The on position is 40 - 16 - 2, leaving the same 2-pixel margin on the right as on
            // the left.
            xPos = 22;
        }
        g2.fillOval(xPos,2, 16, 16);
    }
}
