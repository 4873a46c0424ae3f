// Stand-in for the SolreVex Studio core: an icon of a size that draws nothing.
package com.solrevex.gui.look.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class EmptyIcon implements Icon {

	private final int width;
	private final int height;

	public EmptyIcon(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// nothing to draw
	}

	@Override
	public int getIconWidth() {
		return width;
	}

	@Override
	public int getIconHeight() {
		return height;
	}
}
