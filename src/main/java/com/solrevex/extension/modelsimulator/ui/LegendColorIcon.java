/*
 * Paints a 10-pixel square in the given colour with a grey outline. Width and height report the
 * same size, so layouts reserve exactly the painted area.
 */
package com.solrevex.extension.modelsimulator.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small square in a legend's colour, with a grey outline.
 */
public class LegendColorIcon implements Icon {

	private static final int SIZE = 10;

	private final Color color;

	public LegendColorIcon(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(color);
		g.fillRect(x, y, SIZE, SIZE);
		g.setColor(Color.GRAY);
		// The outline uses SIZE - 1 because drawRect covers one pixel more than its width and
		// height.
		g.drawRect(x, y, SIZE - 1, SIZE - 1);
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
