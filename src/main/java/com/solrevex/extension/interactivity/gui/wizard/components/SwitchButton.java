/*
 * Draws a toggle button as a rounded switch: a pill-shaped track coloured by the enabled and
 * selected state, and a round knob that sits left when off and right when on.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JToggleButton;

public class SwitchButton extends JToggleButton {

	private final static BasicStroke STROKE = new BasicStroke(2f);

	private final Color activatedColor;
	private final Color inactivatedColor;
	private final Color backgroundColor;

	public SwitchButton(Color backgroundColor) {
		this(WizardTools.NORMAL_DIMMED_COLOR, backgroundColor);
	}

	public SwitchButton(Color activatedColor, Color backgroundColor) {
		this(activatedColor, WizardTools.NEUTRAL2_COLOR, backgroundColor);
	}

	public SwitchButton(Color activatedColor, Color inactivatedColor, Color backgroundColor) {
		this.activatedColor = activatedColor;
		this.inactivatedColor = inactivatedColor;
		this.backgroundColor = backgroundColor;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(40, 20);
	}

	@Override
	public void paintComponent(final Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(WizardTools.HI_QUALITY_HINTS);
		g2.setColor(backgroundColor);
		// Filling the whole area first covers what the super call painted.
		g2.fillRect(0, 0, getWidth(), getHeight());

		if (isEnabled()) {
			if (isSelected()) {
				g2.setColor(activatedColor);
			} else {
				g2.setColor(inactivatedColor);
			}
		} else {
			g2.setColor(WizardTools.NEUTRAL_LIGHTEST2_COLOR);
		}
		g2.setStroke(STROKE);
		// The track is always 40 by 20; an arc of 20, equal to the height, makes semicircular
		// ends.
		g2.fillRoundRect(0, 0, 40, 20, 20, 20);
		int xPos;
		if (isSelected()) {
			g2.setColor(Color.WHITE);
			// With a 16-pixel knob, x 22 leaves 2 pixels at the right (22 + 16 = 38 of 40),
			// matching x 2 on the left.
			xPos = 22;
		} else {
			xPos = 2;
			g2.setColor(WizardTools.NEUTRAL_LIGHTEST_COLOR);
		}
		if (!isEnabled()) {
			// A disabled switch gets a white knob, overriding the colour chosen above.
			g2.setColor(Color.WHITE);
		}
		g2.fillOval(xPos, 2, 16, 16);
	}

}
