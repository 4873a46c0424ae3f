// Stand-in for the SolreVex Studio core: a link (an HTML pane showing the action's name, bold where the action's
// "isLinkBold" value is true); following it runs the action with the link's address as its command.
package com.solrevex.gui.tools.components;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

public class LinkRemoteButton extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public LinkRemoteButton(Action action) {
		super("text/html", "");
		setEditable(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		String name = String.valueOf(action.getValue(Action.NAME)).replace("<html>", "").replace("</html>", "");
		String link = name.contains("<a ") ? name : "<a href=\"" + action.getValue(Action.ACTION_COMMAND_KEY) + "\">" + name + "</a>";
		setText("<html><body>" + (Boolean.TRUE.equals(action.getValue("isLinkBold")) ? "<b>" + link + "</b>" : link) + "</body></html>");
		setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));
		addHyperlinkListener(e -> {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getDescription()));
			}
		});
	}
}
