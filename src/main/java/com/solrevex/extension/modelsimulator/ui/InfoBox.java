package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.container.Pair;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;

/**
 * A simple JEditorPane to display a info-line for plots.
 */

public class InfoBox extends JEditorPane {

	private static final long serialVersionUID = 6741229292674653202L;

	/** The default text color of normal info-boxes. */
	public static final Color DEFAULT_TEXT_COLOR = ChartTools.TABLE_ALTERNATIVE1_COLOR;

	/** The default background color of normal info-boxes. */
	public static final Color DEFAULT_BACKGROUND_COLOR = ChartTools.TABLE_ALTERNATIVE1_COLOR_LIGHT;

	/** The default text color of warning info-boxes. */
	public static final Color DEFAULT_WARNING_TEXT_COLOR = ChartTools.WARNING_COLOR;

	/** The default background color of warning info-boxes. */
	public static final Color DEFAULT_WARNING_BACKGROUND_COLOR = ChartTools.WARNING_COLOR_LIGHT;


	/** The text color */
	private Color textColor;

	/** The preferred size */
	private Dimension preferredSize;

	/**
	 * Creates an info-box showing only simple text.
	 *
	 * @param text
	 * 		the text to set
	 */
	public InfoBox(String text) {
		this(text, DEFAULT_TEXT_COLOR, DEFAULT_BACKGROUND_COLOR);
	}

	/**
	 * Creates an info-box showing only simple text with the given text color and background color.
	 *
	 * @param text
	 * 		the text to set
	 * @param textColor
	 * 		the text color
	 * @param bgColor
	 * 		the background color
	 */
	public InfoBox(String text, Color textColor, Color bgColor) {
		// The superclass constructor calls the overridden setText while textColor is still null,
		// so this placeholder is rendered in the default color. The real text is set in initGUI.
		super("text/html", "<html>-</html>");
		// This must be assigned before initGUI because setText reads it to color the text.
		this.textColor = textColor;
		initGUI(text, bgColor);
	}

	/**
	 * Initializes the GUI.
	 *
	 * @param text
	 * 		the text to display
	 * @param bgColor
	 * 		the background color to use
	 */
	private void initGUI(final String text, final Color bgColor) {
		ExtendedHTMLEditorKit editorKit = new ExtendedHTMLEditorKit();
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		// Installing the kit replaces the document, so the content type and text are applied after
		// it.
		setEditorKit(editorKit);
		setContentType("text/html");
		setEditable(false);
		// Colors are set before the text because setText embeds the current text color in the
		// markup.
		setColors(textColor, bgColor);
		setText(text);
	}

	/**
	 * Sets the text and background colors.
	 *
	 * @param textColor
	 * 		the info-box's text color
	 * @param bgColor
	 * 		the info-box's background color
	 */
	public void setColors(Color textColor, Color bgColor) {
		setBackground(bgColor);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(textColor, 3, 3, 3, true), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		// Existing text keeps its old color; the new one applies only from the next setText call.
		this.textColor = textColor;
	}

	/**
	 * Sets the preferred size to the given value.
	 *
	 * @param preferredSize
	 * 		the size to use
	 */
	@Override
	public void setSize(Dimension preferredSize) {
		// This stores a fixed size instead of resizing the component. The size is then used as
		// preferred, minimum and maximum size, and the actual bounds are left to the layout
		// manager.
		this.preferredSize = preferredSize;
	}

	/**
	 * Gets the preferred size. If {@link #setSize(Dimension)} was used, this size is returned.
	 *
	 * @return the size
	 */
	@Override
	public Dimension getPreferredSize() {
		if (preferredSize != null) {
			return preferredSize;
		} else {
			return super.getPreferredSize();
		}
	}

	/**
	 * Gets the minimum size. If {@link #setSize(Dimension)} was used, this size is returned.
	 *
	 * @return the size
	 */
	@Override
	public Dimension getMinimumSize() {
		if (preferredSize != null) {
			return preferredSize;
		} else {
			return super.getMinimumSize();
		}
	}

	/**
	 * Gets the maximum size. If {@link #setSize(Dimension)} was used, this size is returned.
	 *
	 * @return the size
	 */
	@Override
	public Dimension getMaximumSize() {
		if (preferredSize != null) {
			return preferredSize;
		} else {
			return super.getMaximumSize();
		}
	}

	/**
	 * Sets the text of the info-box, prefixed by a bold information label and shown in the text color (or the
	 * default text color if none is set).
	 *
	 * @param text
	 * 		the text to display
	 */
	@Override
	public void setText(String text) {
		// This falls back to the default color while textColor is null, which is the case during
		// superclass construction.
		String fontColorHex = ChartTools.toHex(DEFAULT_TEXT_COLOR);
		if (textColor != null) {
			fontColorHex = ChartTools.toHex(textColor);
		}
		// Null clears the box. Any other text is inserted as HTML markup after the bold label and
		// is not escaped.
		if (text == null) {
			super.setText("");
		} else {
			super.setText(HTMLStringUtils.encloseInHtml(HTMLStringUtils
					.encloseInSpan(HTMLStringUtils.bold(I18N.getGUILabel("model_explorer.information") + ": ") + text, Pair.of("color", fontColorHex))));
		}
	}

}
