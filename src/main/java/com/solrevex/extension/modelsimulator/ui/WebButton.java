package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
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

/**
 * A class for Web buttons that make them look rounded and highlighted.
 *
 */
public class WebButton extends JButton {

	private static final long serialVersionUID = -2458982615084193775L;

	/**
	 * This amount is removed from every size when the button has no text.
	 */
	private static final int TEXT_OFFSET = 10;

	private static final int SHADOW_OFFSET = 3;

	private static final int SIZE_INCREMENT = 2;

	public static final int ARC = 16;


	public static final Color HIGHLIGHTED_BACKGROUND_COLOR = ChartTools.HIGHLIGHT_COLOR;

	/**
	 * The highlighted header background color
	 */
	public static final Color HIGHLIGHTED_HEADER_BACKGROUND_COLOR = ChartTools.TABLE_HEADER_COLOR;

	public static final Color HIGHLIGHTED_HOVERING_BACKGROUND_COLOR = ChartTools.HIGHLIGHTED_BACKGROUND_COLOR;

	public static final Color HIGHLIGHTED_DISABLED_BACKGROUND_COLOR = ChartTools.NEUTRAL_LIGHTEST2_COLOR;

	public static final Color HIGHLIGHTED_FONT_COLOR = Color.WHITE;



	public static final Color NORMAL_FONT_COLOR = ChartTools.NEUTRAL3_COLOR;

	public static final Color DISABLED_FONT_COLOR = ChartTools.NEUTRAL_LIGHTEST_COLOR;

	public static final Color HOVERING_FONT_COLOR = ChartTools.HIGHLIGHT_COLOR;

	private static final Stroke BORDER_STROKE = new BasicStroke(1);

	/**
	 * The highlight style for {@link WebButton}.
	 */
	public enum HighlightStyle {
		BUTTON,
		HEADER,
		SELECTED
	}

	private boolean highlighted = false;

	private boolean showBorder = false;

	private boolean hovering = false;

	private Icon normalIcon;

	private Icon highlightIcon;

	private Icon disabledIcon;

	private Icon whiteIcon;

	private boolean useShadow = false;

	private HighlightStyle highlightStyle = HighlightStyle.BUTTON;

	/**
	 * Hover state drives the text, icon and background colours in paintComponent.
	 */
	private MouseAdapter mouseAdapter = new MouseAdapter() {

		@Override
		public void mouseEntered(MouseEvent e) {
			hovering = true;
			repaint();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			hovering = false;
			repaint();
		}
	};

	/**
	 * Clicking clears the hover state, so the button repaints in its non-hover colours right after
	 * the action.
	 */
	private ActionListener actionListener = e -> {
		hovering = false;
		repaint();
	};


	/**
	 * Creates a {@link WebButton} with the provided action.
	 *
	 * @param action
	 * 		the action to use.
	 */
	public WebButton(Action action) {
		this(action, true);
	}

	/**
	 * Creates a {@link WebButton} with the provided action.
	 *
	 * @param action
	 * 		the action to use.
	 * @param uppercase
	 * 		whether the button text should be uppercased
	 */
	public WebButton(Action action, boolean uppercase) {
		super(action);
		initGUI(action, uppercase);
	}

	private void initGUI(Action action, boolean uppercase) {
		setFont(getFont().deriveFont(Font.BOLD, 14f));
		// This replaces the text set by super(action) so uppercasing can be applied. A null name
		// leaves the text as it is.
		String actionName = (String) action.getValue(Action.NAME);
		if (actionName != null) {
			if (uppercase) {
				actionName = actionName.toUpperCase();
			}
			setText(actionName);
		}

		// Icons come only from an IconAction. For any other action all four icons stay null and no
		// icon is painted.
		if (action instanceof IconAction) {
			IconAction iAction = (IconAction) action;
			normalIcon = iAction.getNormalIcon();
			highlightIcon = iAction.getHighlightIcon();
			disabledIcon = iAction.getDisabledIcon();
			whiteIcon = iAction.getWhiteIcon();
			setIcon(normalIcon);
		}
		// All Swing painting is turned off; paintComponent draws the background, border, text and
		// icon itself.
		setBorderPainted(false);
		setFocusPainted(false);
		setContentAreaFilled(false);
		// This also initialises useShadow to false.
		setHighlighted(false);
		addMouseListener(mouseAdapter);
		addActionListener(actionListener);
	}

	@Override
	public Dimension getMinimumSize() {
		// Every size grows by 2 px, plus 3 px when a shadow is used. Without text the width
		// shrinks by 10. For example, 80x30 with shadow and no text gives 75x35.
		Dimension size = super.getMinimumSize();
		int sizeOffset = SIZE_INCREMENT + (useShadow ? SHADOW_OFFSET : 0);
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

	/**
	 * Updates whether the button uses the highlighted style. A shadow is used only with the
	 * {@link HighlightStyle#BUTTON} style.
	 *
	 * @param highlighted
	 * 		flag for whether it is selected ({@link #isHighlighted()} will return the same value as this after this call).
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		if (this.highlighted) {
			// A shadow is used only with the BUTTON style. setUseShadow can override this until
			// the next call.
			this.useShadow = HighlightStyle.BUTTON.equals(highlightStyle);
		} else {
			this.useShadow = false;
		}
		repaint();
	}

	/**
	 * Checks whether this button should use highlighted style.
	 *
	 * @return whether the button should use highlighted style
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Updates the highlight style. Does not change the highlighted state.
	 *
	 * @param style
	 * 		the new style
	 */
	public void setHighlightStyle(HighlightStyle style) {
		// This does not repaint, so the new style shows only on the next paint.
		this.highlightStyle = style;
	}

	/**
	 * Sets the flag for showing the button border
	 *
	 * @param showBorder
	 * 		whether to show the border
	 */
	public void setShowBorder(boolean showBorder) {
		// This does not repaint.
		this.showBorder = showBorder;
	}


	/**
	 * Sets whether the button paints a shadow.
	 *
	 * @param useShadow
	 * 		the new shadow value
	 */
	public void setUseShadow(boolean useShadow) {
		this.useShadow = useShadow;
		repaint();
	}

	/**
	 * Updates the button to use the hovering font / icon color.
	 * 
	 * @param hovering
	 * 		flag for whether it is hovering
	 */
	public void setHovering(boolean hovering) {
		this.hovering = hovering;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(ChartTools.RENDERING_HINTS);
		Icon icon = normalIcon;
		int xOffset = 2;
		int shadowOffset = useShadow ? SHADOW_OFFSET : 0;
		if (highlighted) {
			icon = whiteIcon;
			if (icon != null) {
				// The text inset is 9 px for a highlighted button with an icon, 7 px for a
				// bordered one with an icon, and 2 px otherwise.
				xOffset = 9;
			}

			if (isEnabled()) {
				if (useShadow && !HighlightStyle.SELECTED.equals(highlightStyle)) {
					int shadowGradientFactor = 40;
					// Three rounded rectangles are shifted 3, 2 and 1 px with greys 230, 190 and
					// 150. The darker, closer ones are painted last, on top.
					for (int i = SHADOW_OFFSET; i > 0; i--) {
						int gradientValue = i * shadowGradientFactor + 110;
						Color shadowColor = new Color(gradientValue, gradientValue, gradientValue);
						g2.setPaint(shadowColor);
						Shape shadowShape = new RoundRectangle2D.Double(i, i, getWidth() - SHADOW_OFFSET, getHeight() - SHADOW_OFFSET, ARC, ARC);
						g2.fill(shadowShape);
					}
				}
				// The SELECTED style paints no background; only the text colour changes.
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
				// The border is kept 1 px inside the bounds so the stroke is not clipped.
				Shape backgroundShape = new RoundRectangle2D.Double(0, 0, getWidth() - 1 - shadowOffset, getHeight() - 1 - shadowOffset, ARC, ARC);
				g2.draw(backgroundShape);
			}
		}


		// The disabled state overrides the colour and icon last. Without a disabled icon, no icon
		// is painted.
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
					textXPos += (float) (icon.getIconWidth() + 5);
				}

				// The text is centred vertically in the area above the shadow, then raised 1 px.
				g2.drawString(text, textXPos, (float) ((getHeight() - shadowOffset - bounds.getHeight()) / 2.0) + fm.getAscent() - 1);
			} else {
				// Centred text is shifted right by the inset, and the icon goes 5 px to its left.
				textXPos = (float) ((getWidth() - shadowOffset - bounds.getWidth()) / 2.0) + xOffset;
				g2.drawString(text, textXPos, (float) ((getHeight() - shadowOffset - bounds.getHeight()) / 2.0) + fm.getAscent() - 1);
			}
		}

		if (icon != null) {
			// The icon sits at the inset when the button is left-aligned or has no visible text.
			if (getHorizontalAlignment() == LEFT || text == null || text.trim().length() == 0) {
				icon.paintIcon(this, g2, xOffset, (getHeight() - shadowOffset - icon.getIconHeight()) / 2);
			} else {
				int iconXPos = Math.round(textXPos - icon.getIconWidth() - 5.0f);
				icon.paintIcon(this, g2, iconXPos, (getHeight() - shadowOffset - icon.getIconHeight()) / 2);
			}
		}
	}

}
