// Stand-in for the SolreVex Studio core: a small square icon filled with a color (empty, with a border, for no color).
package com.solrevex.gui.tools.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ColorIcon implements Icon {

	private final Color color;

	public ColorIcon(Color color) {
		this.color = color;
	}

	public Color getColor() {
		return color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (color != null) {
			g.setColor(color);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
		}
		g.setColor(Color.GRAY);
		g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
	}

	@Override
	public int getIconWidth() {
		return 14;
	}

	@Override
	public int getIconHeight() {
		return 14;
	}
}
