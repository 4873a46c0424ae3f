// Stand-in for the SolreVex Studio core: the studio's HTML editor kit, one style sheet per kit.
package com.solrevex.gui.tools;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class ExtendedHTMLEditorKit extends HTMLEditorKit {

	private static final long serialVersionUID = 1L;

	private final StyleSheet styleSheet = new StyleSheet();

	public ExtendedHTMLEditorKit() {
		styleSheet.addStyleSheet(super.getStyleSheet());
	}

	@Override
	public StyleSheet getStyleSheet() {
		return styleSheet;
	}

	@Override
	public void setStyleSheet(StyleSheet s) {
		// the kit's own sheet (given back after rules were added to it) is not added to itself
		if (s != styleSheet) {
			styleSheet.addStyleSheet(s);
		}
	}
}
