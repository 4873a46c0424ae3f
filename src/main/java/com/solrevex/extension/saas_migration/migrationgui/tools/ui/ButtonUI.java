package com.solrevex.extension.saas_migration.migrationgui.tools.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A flat button look: the button's background as a rounded rectangle, lighter while the mouse is over it, pressed
 * buttons darker; the text in the button's foreground.
 */
public class ButtonUI extends BasicButtonUI {

	private static final int ARC = 6;

	/** the color blended into the background on roll-over, or null to brighten it */
	private final Color rolloverColor;

	public ButtonUI() {
		this(null);
	}

	public ButtonUI(Color rolloverColor) {
		this.rolloverColor = rolloverColor;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		AbstractButton button = (AbstractButton) c;
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		Color background = button.getBackground();
		if (!button.isEnabled()) {
			background = blend(background, Color.LIGHT_GRAY);
		} else if (button.getModel().isPressed()) {
			background = background.darker();
		} else if (button.getModel().isRollover()) {
			background = rolloverColor == null ? background.brighter() : blend(background, rolloverColor);
		}
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(background);
			g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), ARC, ARC);
		} finally {
			g2.dispose();
		}
		super.paint(g, c);
	}

	private static Color blend(Color a, Color b) {
		return new Color((a.getRed() + b.getRed()) / 2, (a.getGreen() + b.getGreen()) / 2, (a.getBlue() + b.getBlue()) / 2);
	}
}
