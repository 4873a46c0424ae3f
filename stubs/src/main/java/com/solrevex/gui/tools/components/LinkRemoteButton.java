// Stand-in for the SolreVex Studio core: a button drawn as a link (bold where the action's "isLinkBold" value is true).
package com.solrevex.gui.tools.components;

import java.awt.Cursor;
import java.awt.Font;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkRemoteButton extends JButton {

	private static final long serialVersionUID = 1L;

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
