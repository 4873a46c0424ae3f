package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A speech bubble around a tool window: a rounded outline with a small pointer at its bottom or
 * its top.
 */
public class BubbleBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private static final int RADIUS = 12;
	private static final int POINTER = 8;

	private final Color color;
	private final boolean pointerBottom;

	public BubbleBorder(Color color, boolean pointerBottom) {
		this.color = color;
		this.pointerBottom = pointerBottom;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return pointerBottom ? new Insets(6, 6, 6 + POINTER, 6) : new Insets(6 + POINTER, 6, 6, 6);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		return getBorderInsets(c);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHints(ChartTools.RENDERING_HINTS);
		int top = pointerBottom ? y : y + POINTER;
		int bubbleHeight = height - POINTER - 1;
		Area area = new Area(new RoundRectangle2D.Double(x, top, width - 1, bubbleHeight, RADIUS, RADIUS));
		int middle = x + width / 2;
		Polygon pointer = new Polygon();
		if (pointerBottom) {
			pointer.addPoint(middle - POINTER, top + bubbleHeight - 1);
			pointer.addPoint(middle, top + bubbleHeight + POINTER);
			pointer.addPoint(middle + POINTER, top + bubbleHeight - 1);
		} else {
			pointer.addPoint(middle - POINTER, top + 1);
			pointer.addPoint(middle, y);
			pointer.addPoint(middle + POINTER, top + 1);
		}
		area.add(new Area(pointer));
		g2.setColor(color);
		g2.setStroke(new BasicStroke(1));
		g2.draw(area);
		g2.dispose();
	}
}
