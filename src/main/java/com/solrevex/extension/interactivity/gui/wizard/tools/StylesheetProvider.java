/*
 * Adds CSS rules to a Swing StyleSheet so that HTML text uses the current default JLabel font for
 * body, paragraphs and list items, fixed point sizes for the h1 to h5 headings, and underlined
 * links. Both methods change the sheet they are given and return that same object, so the call can
 * be used inline. The lighter variant adds the same rules, but also colours paragraphs and
 * headings with grey hex colours taken from WizardTools.
 */
package com.solrevex.extension.interactivity.gui.wizard.tools;

import javax.swing.JLabel;
import javax.swing.text.html.StyleSheet;

public class StylesheetProvider {

	public static StyleSheet updateStyleSheet(StyleSheet css) {
		// The label is created only to read the look-and-feel's default font, so the rules follow
		// whatever font is active when the method runs.
		JLabel fontLabel = new JLabel();
		css.addRule("body {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "}");
		css.addRule("p {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "; margin-top: 0px; padding-top: 0px; padding-bottom: 10px}");
		css.addRule("ul li {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "; list-style-type: disc; margin-top: 0px; padding-top: 0px; padding-bottom: 5px}");
		// Heading sizes are fixed in pt and do not scale with the label font.
		css.addRule("h1 {font-size:20pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px}");
		css.addRule("h2 {font-size:16pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px}");
		css.addRule("h3 {font-size:14pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px}");
		css.addRule("h4 {font-size:13pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px}");
		css.addRule("h5 {font-size:13pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px}");
		css.addRule("a {text-decoration: underline}");
		return css;
	}

	/**
	 * The same as updateStyleSheet, except that paragraph and heading rules also get a colour.
	 */
	public static StyleSheet updateLighterStyleSheet(StyleSheet css) {
		JLabel fontLabel = new JLabel();
		css.addRule("body {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "}");
		// NEUTRAL_COLOR_HEX is built from RGB(60, 60, 60), and 60 is 0x3c, so paragraphs get the
		// colour "#3c3c3c".
		css.addRule("p {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "; margin-top: 0px; padding-top: 0px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL_COLOR_HEX + " }");
		css.addRule("ul li {font-family: " + fontLabel.getFont().getFamily() + "; font-size: " + fontLabel.getFont().getSize() + "; list-style-type: disc; margin-top: 0px; padding-top: 0px; padding-bottom: 5px}");
		// NEUTRAL3_COLOR_HEX is built from RGB(100, 100, 100), and 100 is 0x64, so all five
		// heading levels get "#646464", which is lighter than the paragraph grey.
		css.addRule("h1 {font-size:20pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL3_COLOR_HEX + "}");
		css.addRule("h2 {font-size:16pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL3_COLOR_HEX + "}");
		css.addRule("h3 {font-size:14pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL3_COLOR_HEX + "}");
		css.addRule("h4 {font-size:13pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL3_COLOR_HEX + "}");
		css.addRule("h5 {font-size:13pt; font-weight: bold; margin-bottom: 0px; margin-top: 4px; padding-bottom: 10px; color: " + WizardTools.NEUTRAL3_COLOR_HEX + "}");
		css.addRule("a {text-decoration: underline}");
		return css;
	}

}
