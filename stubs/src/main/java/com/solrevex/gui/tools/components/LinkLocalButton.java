// Stand-in for the SolreVex Studio core: a button drawn as a link that runs an action inside the studio.
package com.solrevex.gui.tools.components;

import javax.swing.Action;
import javax.swing.JButton;

public class LinkLocalButton extends JButton {

	private static final long serialVersionUID = 1L;

	public LinkLocalButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
	}

	/** A link text has no selection highlighter here: the button shows no text component to select in. */
	public void setHighlighter(Object highlighter) {
	}
}
