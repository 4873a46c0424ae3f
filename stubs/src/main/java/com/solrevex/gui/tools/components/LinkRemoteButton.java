// Stand-in for the SolreVex Studio core: a button drawn as a link (bold where the action's "isLinkBold" value is true).
package com.solrevex.gui.tools.components;

import java.awt.Cursor;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class LinkRemoteButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final HTMLDocument document = (HTMLDocument) new HTMLEditorKit().createDefaultDocument();

	/** The link's HTML document, whose style sheet callers add rules to (the stand-in draws a plain button). */
	public Document getDocument() {
		return document;
	}

	public LinkRemoteButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		if (Boolean.TRUE.equals(action.getValue("isLinkBold"))) {
			setFont(getFont().deriveFont(Font.BOLD));
		}
	}
}
