package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded border with a background color.
 *
 */
public class RoundedCornerBorder extends AbstractBorder {

	private Color strokeColor;
	private Color backgroundColor;
	private int thickness;
	/**
	 * Used as both arc width and arc height of the rounded rectangle.
	 */
	private final int radii; 

	private final Insets insets;
	private BasicStroke stroke;


	/**
	 * Create a rounded corner border
	 * 
	 * @param strokeColor
	 * 			the color of the border line
	 * @param backgroundColor
	 * 			the color to fill the background
	 */
	public RoundedCornerBorder(Color strokeColor, Color backgroundColor) {
		this(strokeColor, backgroundColor, 1, 24);
	}

	/**
	 * Create a rounded corner border
	 * 
	 * @param strokeColor
	 * 			the color of the border line
	 * @param backgroundColor
	 * 			the color to fill the background
	 * @param thickness
	 *			the thickness of the border in pixels
	 * @param radii
	 * 			the curve radius in pixels
	 */
	public RoundedCornerBorder(Color strokeColor, Color backgroundColor, int thickness, int radii) {
		super();
		this.thickness = thickness;
		this.radii = radii;

		this.strokeColor = strokeColor;
		this.backgroundColor = backgroundColor;
		this.stroke = new BasicStroke(thickness);

		// Insets are a quarter of the radius on every side, e.g. the default radius 24 gives 6 px.
		// They are fixed here and do not follow later thickness changes.
		int pad = radii / 4;
		insets = new Insets(pad, pad, pad, pad);
	}

	/**
	 * Set the thickness of the border
	 * 
	 * @param thickness
	 * 			the thickness of the border in pixels
	 */
	public void setThickness(int thickness) {
		this.thickness = thickness;
		// The stroke is rebuilt so that painting uses the new width.
		stroke = new BasicStroke(thickness);
	}

	/**
	 * Set the stroke color of the border line
	 *
	 * @param strokeColor
	 */
	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	/**
	 * Set the background color for the fill color
	 *
	 * @param backgroundColor
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// The same Insets instance is returned on every call, so callers must not modify it.
		return insets;
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		return getBorderInsets(c);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Graphics2D g2 = (Graphics2D) g;

		// Shrinking by the thickness keeps the right and bottom stroke edge inside the component.
		// For example, width 100 with thickness 1 gives a 99 px wide shape.
		RoundRectangle2D.Double bubble = new RoundRectangle2D.Double(0, 0, width - thickness, height - thickness, radii, radii);
		Area area = new Area(bubble);

		g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
		// Fill comes before draw so the outline is painted on top of the background.
		g2.setPaint(backgroundColor);
		g2.fill(area);

		g2.setColor(strokeColor);
		g2.setStroke(stroke);
		g2.draw(area);
	}

}
