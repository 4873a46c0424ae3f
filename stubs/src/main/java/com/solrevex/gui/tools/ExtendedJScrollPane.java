// Stand-in for the SolreVex Studio core: the studio's scroll pane.
package com.solrevex.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public ExtendedJScrollPane(Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(10);
	}
}
