// Stand-in for the SolreVex Studio core: an HTML pane on the studio's editor kit.
package com.solrevex.gui.tools;

import javax.swing.JEditorPane;

public class ExtendedHTMLJEditorPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public ExtendedHTMLJEditorPane(String type, String text) {
		setEditorKit(new ExtendedHTMLEditorKit());
		setContentType(type);
		setText(text);
	}
}
