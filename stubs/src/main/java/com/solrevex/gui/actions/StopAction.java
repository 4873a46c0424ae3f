// Stand-in for the SolreVex Studio core: the action that stops the running process of the main window.
package com.solrevex.gui.actions;

import java.awt.event.ActionEvent;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;

public class StopAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public StopAction() {
		super("stop");
	}

	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		SolreVexGUI.getMainFrame().stopProcess();
	}
}
