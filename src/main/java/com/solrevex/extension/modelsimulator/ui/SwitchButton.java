/*
 * Draws a toggle button as a fixed 40x20 pill with a round knob. The selected color or a neutral
 * color fills the pill, depending on the selection state, and the knob sits at the right end when
 * selected and at the left end otherwise.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

/**
 * A toggle button painted as a switch
 */
public class SwitchButton extends JToggleButton {

	private static final long serialVersionUID = -7137277511612601850L;
	private BasicStroke stroke = new BasicStroke(2);
	private RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	private Color color;
	private Color background;

	public SwitchButton(Color color, Color background) {
		super();
		this.color = color;
		this.background = background;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(40, 20);
	}

	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHints(hints);
		g.setColor(background);
		// Filling the whole area first makes the corners outside the rounded pill show the given
		// background.
		g.fillRect(0, 0, this.getWidth(), this.getHeight());

		if (isSelected()) {
			g.setColor(color);
		} else {
			g.setColor(ChartTools.NEUTRAL2_COLOR);
		}

		g.setStroke(stroke);
		// An arc of 20, equal to the height, makes both ends semicircular; the pill stays 40x20
		// whatever the component's actual size.
		g.fillRoundRect(0, 0, 40, 20, 20, 20);
		g.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
		int xPos;
		if (isSelected()) {
			// The 16 px knob keeps a 2 px margin, so at x=22 its right edge is at 38, 2 px inside
			// the pill's end.
			xPos = 40 - 20 + 2;
		} else {
			xPos = 2;
		}
		g.fillOval(xPos, 2, 16, 16);
	}
}
