package com.solrevex.extension.modelsimulator.tools;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.text.html.StyleSheet;


/**
 * The rules that the model simulator's HTML panes add to their style sheets: text in the font of a plain label,
 * headings in steps from 20pt down.
 */
public final class StylesheetProvider {

	private StylesheetProvider() {
	}

	/** Adds the rules to the style sheet and returns it. */
	public static StyleSheet updateStyleSheet(StyleSheet css) {
		return addRules(css, "", "");
	}

	/** As {@link #updateStyleSheet}, with paragraphs and headings in the neutral greys. */
	public static StyleSheet updateLighterStyleSheet(StyleSheet css) {
		return addRules(css, "; color: " + ChartTools.NEUTRAL_COLOR_HEX, "; color: " + ChartTools.NEUTRAL3_COLOR_HEX);
	}

	private static StyleSheet addRules(StyleSheet css, String paragraphColor, String headingColor) {
		Font font = new JLabel().getFont();
		String text = "font-family: " + font.getFamily() + "; font-size: " + font.getSize();
		String spacing = "; margin-top: 0px; padding-top: 0px; padding-bottom: ";
		css.addRule("body {" + text + "}");
		css.addRule("p {" + text + spacing + "10px" + paragraphColor + "}");
		css.addRule("ul li {" + text + "; list-style-type: disc" + spacing + "5px}");
		int[] headingSizes = { 20, 16, 14, 13, 13 };
		for (int level = 1; level <= headingSizes.length; level++) {
			css.addRule("h" + level + " {font-size:" + headingSizes[level - 1]
					+ "pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px" + headingColor + "}");
		}
		css.addRule("a {text-decoration: underline}");
		return css;
	}
}
