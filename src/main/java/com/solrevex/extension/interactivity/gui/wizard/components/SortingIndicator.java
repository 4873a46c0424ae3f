/*
 * Draws the sort direction as a small filled white triangle. setSortingDirection switches the
 * preferred and minimum size between 12x20 and 0x20, so a NONE indicator takes no horizontal
 * space, and then revalidates so the layout picks up the new size. Both triangles are built once
 * in the constructor and painting only chooses between them.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.JLabel;

/**
 * A label that shows the sorting direction as a triangle in an as small as possible label.
 */
public class SortingIndicator extends JLabel {

	private static final int WIDTH = 12;
	private static final int HEIGHT = 20;

	public enum Direction {
		DESCENDING, NONE, ASCENDING
	}

	private static final Dimension SIZE = new Dimension(WIDTH, HEIGHT);
	private static final Dimension EMPTY_SIZE = new Dimension(0, HEIGHT);
	private final Shape triangleUp;
	private final Shape triangleDown;

	private Direction sortingDirection = Direction.NONE;
	private Dimension currentSize;

	/**
	 * Default constructor
	 */
	public SortingIndicator() {
		super();
		triangleUp = createUpTriangle();
		triangleDown = createDownTriangle();
		currentSize = SIZE;
	}

	/**
	 * Updates the indicator; updates UI if necessary
	 *
	 * @param sortingDirection sorting direction for change
	 */
	public void setSortingDirection(Direction sortingDirection) {
		this.sortingDirection = sortingDirection;
		// With NONE the width drops to 0 while the height stays 20, so the row height does not
		// change.
		if (Direction.NONE.equals(sortingDirection)) {
			currentSize = EMPTY_SIZE;
		} else {
			currentSize = SIZE;
		}
		revalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		return currentSize;
	}

	@Override
	public Dimension getMinimumSize() {
		return currentSize;
	}

	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
		g2.setColor(Color.WHITE);
		// Shifts the 3..9 triangle to y 7..13 inside the 20 pixel height.
		g2.translate(0, 4);
		switch (sortingDirection) {
			case DESCENDING:
				g2.fill(triangleDown);
				break;
			case ASCENDING:
				g2.fill(triangleUp);
				break;
			// NONE draws nothing.
			default:
				break;
		}
	}

	private Shape createUpTriangle() {
		Path2D trianglePath = new Path2D.Double();
		// firstX = 6(1 - 1/√3) ≈ 2.54, so the base runs from 2.54 to 9.46 (≈ 6.93 wide) and the
		// apex sits 6 above it at x 6, which makes the triangle equilateral and centered in the 12
		// pixel width.
		double firstX = 6.0 * (1.0 - 1.0/Math.sqrt(3.0));
		double firstY = 9.0;
		trianglePath.moveTo(firstX, firstY);
		trianglePath.lineTo(12.0 - firstX, firstY);
		trianglePath.lineTo(6.0, 3.0);
		trianglePath.closePath();
		return trianglePath;
	}

	private Shape createDownTriangle() {
		Path2D trianglePath = new Path2D.Double();
		// Same equilateral shape mirrored: base at y 3 and apex at y 9.
		double firstX = 6.0 * (1.0 - 1.0/Math.sqrt(3.0));
		double firstY = 3.0;
		trianglePath.moveTo(firstX, firstY);
		trianglePath.lineTo(12.0 - firstX, firstY);
		trianglePath.lineTo(6.0, 9.0);
		trianglePath.closePath();
		return trianglePath;
	}
}
