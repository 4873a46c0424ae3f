/*
 * Menu action that moves focus to the main frame's process panel and then opens the run-remote
 * dialog for the current process, with its resource key and condition set through ResourceAction
 * in the constructor.
 */
package com.solrevex.extension.remote.gui.actions;

import com.solrevex.extension.remote.repository.gui.RunRemoteDialog;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;

import java.awt.event.ActionEvent;

public class RunRemoteAction extends ResourceAction {

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	public RunRemoteAction() {
		super(true, "run_remote");
		setCondition(9, 0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		SolreVexGUI.getMainFrame().getProcessPanel().requestFocus();
		RunRemoteDialog.showDialog(SolreVexGUI.getMainFrame().getProcess(), true);
	}
}
