/*
 * Draws a Swing border shaped as a rounded bubble with a triangular pointer at the centre of its
 * bottom or top edge. getBorderInsets reserves room for the stroke, the padding and the pointer on
 * the pointer's side. paintBorder draws into that same layout. The rounded rectangle and the
 * triangle are merged into one Area, so a single stroke outlines both with no line across the
 * pointer's base.
 */
package com.solrevex.extension.modelsimulator.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;


/**
 * A rounded speech bubble border with a pointer at the middle of its bottom edge (or its top edge) toward the
 * component that the bubble belongs to.
 */
public class BubbleBorder extends AbstractBorder {

	private static final long serialVersionUID = 1L;

	private static final int THICKNESS = 2;
	private static final int RADIUS = 10;
	private static final int POINTER_SIZE = 8;
	private static final int PADDING = 6;

	private final Color color;
	private final boolean pointerBottom;

	public BubbleBorder(Color color, boolean pointerBottom) {
		this.color = color;
		this.pointerBottom = pointerBottom;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// With thickness 2 and padding 6 the edge is 8, so a bottom pointer gives insets 8, 8, 16,
		// 8.
		int edge = THICKNESS + PADDING;
		return pointerBottom ? new Insets(edge, edge, edge + POINTER_SIZE, edge)
				: new Insets(edge + POINTER_SIZE, edge, edge, edge);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		// Copies the values into the caller's Insets so callers that reuse one object get the same
		// numbers.
		Insets computed = getBorderInsets(c);
		insets.set(computed.top, computed.left, computed.bottom, computed.right);
		return insets;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy so the hint, colour and stroke do not leak into the caller's Graphics;
		// the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int top = y + (pointerBottom ? 0 : POINTER_SIZE);
		// For a height of 50 the bubble is 40 high, leaving 8 for the pointer and 2 for the
		// stroke.
		int bubbleHeight = height - POINTER_SIZE - THICKNESS;
		// The half-thickness offset keeps the 2 px stroke inside the bounds.
		Area bubble = new Area(new RoundRectangle2D.Double(x + THICKNESS / 2.0, top + THICKNESS / 2.0,
				width - THICKNESS, bubbleHeight, RADIUS, RADIUS));
		int middle = x + width / 2;
		Polygon pointer = new Polygon();
		if (pointerBottom) {
			// The base lies 1 px inside the rectangle's bottom edge, so the union joins the two
			// shapes.
			int base = top + bubbleHeight;
			pointer.addPoint(middle - POINTER_SIZE, base);
			pointer.addPoint(middle, base + POINTER_SIZE);
			pointer.addPoint(middle + POINTER_SIZE, base);
		} else {
			// The base at top + 2 lies inside the rectangle's top edge, and the tip reaches up to
			// y.
			pointer.addPoint(middle - POINTER_SIZE, top + THICKNESS);
			pointer.addPoint(middle, y);
			pointer.addPoint(middle + POINTER_SIZE, top + THICKNESS);
		}
		bubble.add(new Area(pointer));
		g2.setColor(color);
		g2.setStroke(new BasicStroke(THICKNESS));
		g2.draw(bubble);
		g2.dispose();
	}
}
