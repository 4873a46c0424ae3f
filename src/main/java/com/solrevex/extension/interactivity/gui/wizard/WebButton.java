/*
 * A Swing button that paints itself: the constructor copies the action's text and, for an
 * IconAction, its four icon variants, then turns off the look-and-feel border, focus ring and
 * fill. A mouse listener and an action listener toggle the hover flag and repaint, and
 * setHighlighted sets the shadow flag from the highlight style. paintComponent combines the
 * highlighted, hovering, showBorder and useShadow flags, the style and the enabled state to pick a
 * background, a text colour and one icon, then draws the text and the icon. The size getters grow
 * the superclass sizes so the shadow and rounded edge fit.
 */
package com.solrevex.extension.interactivity.gui.wizard;

import com.solrevex.extension.interactivity.gui.wizard.action.IconAction;
import com.solrevex.gui.look.Colors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class WebButton extends JButton {

    /**
     * When highlighted, setHighlighted gives only BUTTON a shadow, BUTTON and HEADER get different
     * fills, and SELECTED paints no background and uses the hover text colour.
     */
    public enum HighlightStyle {
        BUTTON, HEADER, SELECTED
    }

	private static final long serialVersionUID = -2458982615084193775L;

	/**
	 * Taken off the width in the size getters whenever getText() is null.
	 */
	private static final int TEXT_OFFSET = 10;

	private static final int SHADOW_OFFSET = 3;

	private static final int SIZE_INCREMENT = 2;

	/**
	 * Used as both arc width and arc height of every rounded rectangle drawn here.
	 */
	public static final int ARC = 16;

    public static final Color HIGHLIGHTED_BACKGROUND_COLOR = Colors.SOLREVEX_X_TEAL_DARK;

    public static final Color HIGHLIGHTED_HEADER_BACKGROUND_COLOR = new Color(74, 106, 149);

    public static final Color HIGHLIGHTED_HOVERING_BACKGROUND_COLOR = Colors.SOLREVEX_X_TEAL;

    public static final Color HIGHLIGHTED_DISABLED_BACKGROUND_COLOR = new Color(230, 230, 230);

    public static final Color HIGHLIGHTED_FONT_COLOR = Color.WHITE;

    public static final Color NORMAL_FONT_COLOR = new Color(100, 100, 100);

    public static final Color DISABLED_FONT_COLOR = new Color(215, 215, 215);

    public static final Color HOVERING_FONT_COLOR = Colors.SOLREVEX_X_TEAL_DARK;

	/**
	 * paintComponent passes this to setRenderingHints, which replaces the context's hints with
	 * antialiasing for shapes and text.
	 */
	public static final RenderingHints RENDERING_HINTS = new RenderingHints(null);

	static {
		RENDERING_HINTS.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		RENDERING_HINTS.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	private static final Stroke BORDER_STROKE = new BasicStroke(1);

	private boolean highlighted = false;

	private boolean showBorder = false;

	private boolean hovering = false;

	private Icon normalIcon;

	private Icon highlightIcon;

	private Icon disabledIcon;

	private Icon whiteIcon;

	private boolean useShadow = false;

    private HighlightStyle highlightStyle = HighlightStyle.BUTTON;

	private final MouseAdapter mouseAdapter = new MouseAdapter() {
		@Override
		public void mouseEntered(final MouseEvent e) {
			hovering = true;
			repaint();
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			hovering = false;
			repaint();
		}
	};

	private final ActionListener actionListener = e -> {
        // clicking the button ends the hover state
        hovering = false;
        repaint();
    };

	public WebButton(final Action action) {
		this(action, true);
	}

	public WebButton(final Action action, final boolean upperCase) {
		super(action);
		initGUI(action, upperCase);
	}

	private void initGUI(final Action action, final boolean upperCase) {
		// The font is set here, before the text, so that size calculations use the bold 14-point
		// face.
		setFont(getFont().deriveFont(Font.BOLD, 14f));
		String actionName = (String) action.getValue(Action.NAME);
		if (actionName != null) {
			if (upperCase) {
				actionName = actionName.toUpperCase();
			}
			setText(actionName);
		}

		if (action instanceof IconAction) {
			IconAction iconAction = (IconAction) action;
			normalIcon = iconAction.getNormalIcon();
			highlightIcon = iconAction.getHighlightIcon();
			disabledIcon = iconAction.getDisabledIcon();
			whiteIcon = iconAction.getWhiteIcon();
			// paintComponent never calls super, so this icon is not drawn by the UI delegate; it
			// still feeds the superclass size computation.
			setIcon(normalIcon);
		}
		setBorderPainted(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
		// Resets useShadow to false and repaints, so a new button starts unhighlighted.
		setHighlighted(false);
		addMouseListener(mouseAdapter);
		addActionListener(actionListener);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		int sizeOffset = SIZE_INCREMENT + (useShadow ? SHADOW_OFFSET : 0);
		// Example: super size 80x30 with useShadow true gives offset 2+3=5, so 85x35; with null
		// text the width becomes 75. The other two getters use the same formula.
		return new Dimension(size.width + sizeOffset - (getText() == null ? TEXT_OFFSET : 0), size.height + sizeOffset);
	}

	@Override
	public Dimension getMaximumSize() {
		Dimension size = super.getMaximumSize();
		int sizeOffset = SIZE_INCREMENT + (useShadow ? SHADOW_OFFSET : 0);
		return new Dimension(size.width + sizeOffset - (getText() == null ? TEXT_OFFSET : 0), size.height + sizeOffset);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		int sizeOffset = SIZE_INCREMENT + (useShadow ? SHADOW_OFFSET : 0);
		return new Dimension(size.width + sizeOffset - (getText() == null ? TEXT_OFFSET : 0), size.height + sizeOffset);
	}

	public void setHighlighted(final boolean highlighted) {
		this.highlighted = highlighted;
		if (this.highlighted) {
			// useShadow is only recomputed here; setHighlightStyle neither updates it nor
			// repaints, so the style must be set before calling this.
			useShadow = HighlightStyle.BUTTON.equals(highlightStyle);
		} else {
			useShadow = false;
		}
		repaint();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

    public void setHighlightStyle(HighlightStyle style) {
        this.highlightStyle = style;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

	/**
	 * Overrides the value set by setHighlighted until the next call to setHighlighted.
	 */
	public void setUseShadow(final boolean useShadow) {
		this.useShadow = useShadow;
		repaint();
	}

	public void setHovering(final boolean hovering) {
		this.hovering = hovering;
		repaint();
	}

	@Override
	protected void paintComponent(final Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(RENDERING_HINTS);

		// Default icon; replaced by the white, highlight or disabled variant below depending on
		// state.
		Icon icon = normalIcon;
		int xOffset = 2;
		int shadowOffset = useShadow ? SHADOW_OFFSET : 0;
		if (highlighted) {
			icon = whiteIcon;
			if (icon != null) {
				// Wider left inset for the white icon so it clears the rounded edge of the filled
				// background.
				xOffset = 9;
			}
			if (isEnabled()) {
				if (useShadow && !HighlightStyle.SELECTED.equals(highlightStyle)) {
					int shadowGradientFactor = 40;
					// Draws three layers, offsets 3, 2, 1, with greys 230, 190, 150; the darker
					// inner layers cover the lighter outer ones, and width minus 3 at offset 3
					// reaches the component's right and bottom edge.
					for (int i = SHADOW_OFFSET; i > 0; i--) {
						int gradientValue = 110 + (i * shadowGradientFactor);
						Color shadowColor = new Color(gradientValue, gradientValue, gradientValue);
						g2.setPaint(shadowColor);
						Shape shadowShape = new RoundRectangle2D.Double(i, i, getWidth() - SHADOW_OFFSET, getHeight() - SHADOW_OFFSET, ARC, ARC);
						g2.fill(shadowShape);
					}
				}

				// For SELECTED no paint is chosen, and nothing is filled below.
				if (!HighlightStyle.SELECTED.equals(highlightStyle)) {
					if (hovering) {
						g2.setPaint(HIGHLIGHTED_HOVERING_BACKGROUND_COLOR);
					} else {
                        if (HighlightStyle.BUTTON.equals(highlightStyle)) {
						    g2.setPaint(HIGHLIGHTED_BACKGROUND_COLOR);
                        } else {
                            g2.setPaint(HIGHLIGHTED_HEADER_BACKGROUND_COLOR);
                        }
					}
				}
			} else {
				g2.setPaint(HIGHLIGHTED_DISABLED_BACKGROUND_COLOR);
			}

			if (!HighlightStyle.SELECTED.equals(highlightStyle)) {
				// The fill is shrunk by shadowOffset so the shadow layers stay visible at the
				// right and bottom.
				Shape backgroundShape = new RoundRectangle2D.Double(0, 0, getWidth() - shadowOffset, getHeight() - shadowOffset, ARC, ARC);
				g2.fill(backgroundShape);
				g2.setColor(HIGHLIGHTED_FONT_COLOR);
			} else {
				g2.setColor(HOVERING_FONT_COLOR);
			}
		} else {
			if (hovering) {
				g2.setColor(HOVERING_FONT_COLOR);
				icon = highlightIcon;
			} else {
				g2.setColor(NORMAL_FONT_COLOR);
			}
			if (showBorder) {
				if (icon != null) {
					xOffset = 7;
				}

				if (!isEnabled()) {
					g2.setColor(DISABLED_FONT_COLOR);
				}

				g2.setStroke(BORDER_STROKE);
				// The extra minus one keeps the one-pixel stroke inside the component bounds.
				Shape backgroundShape = new RoundRectangle2D.Double(0, 0, getWidth() - 1 - shadowOffset, getHeight() - 1 - shadowOffset, ARC, ARC);
				g2.draw(backgroundShape);
			}
		}
		// Disabled state wins over every other state for both text colour and icon.
		if (!isEnabled()) {
			g2.setColor(DISABLED_FONT_COLOR);
			icon = disabledIcon;
		}

		float textXPos = xOffset;
		String text = getText();
		if (text != null) {
			g2.setFont(getFont());
			FontMetrics fm = g2.getFontMetrics();
			Rectangle2D bounds = fm.getStringBounds(text, g2);
			if (getHorizontalAlignment() == LEFT) {
				if (icon != null) {
					textXPos += icon.getIconWidth() + 5;
				}
				// Baseline is the top of the vertically centred text box plus the ascent, minus
				// one; e.g. height 35, shadow 3, text height 17, ascent 13 gives 7.5+13-1 = 19.5.
				g2.drawString(text, textXPos, (float) ((getHeight() - shadowOffset - bounds.getHeight()) / 2) + fm.getAscent() - 1);
			} else {
				// Centres the text within the area left of the shadow, then shifts it by xOffset.
				textXPos = (float) ((getWidth() - shadowOffset - bounds.getWidth()) / 2) + xOffset;
				g2.drawString(text, textXPos, (float) ((getHeight() - shadowOffset - bounds.getHeight()) / 2) + fm.getAscent() - 1);
			}
		}

		if (icon != null) {
			// The icon sits at xOffset when left-aligned or when the text is empty or blank;
			// otherwise it is placed five pixels left of the centred text.
			if (getHorizontalAlignment() == LEFT || text == null || text.trim().length() == 0) {
				icon.paintIcon(this, g2, xOffset, (getHeight() - shadowOffset - icon.getIconHeight()) / 2);
			} else {
				int iconXPos = Math.round(textXPos - icon.getIconWidth() - 5);
				icon.paintIcon(this, g2, iconXPos, (getHeight() - shadowOffset - icon.getIconHeight()) / 2);
			}
		}
	}
}
