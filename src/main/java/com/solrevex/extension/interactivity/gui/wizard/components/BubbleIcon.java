package com.solrevex.extension.interactivity.gui.wizard.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

/**
 * A small filled circle of one colour, e.g. the traffic-light colour that a split report button deselects.
 */
public class BubbleIcon implements Icon {

	private static final int SIZE = 12;

	private final Color color;

	public BubbleIcon(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
		g2.setColor(color);
		g2.fillOval(x, y, SIZE, SIZE);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
